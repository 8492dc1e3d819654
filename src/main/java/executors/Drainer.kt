/*
 * Pairs an executor with a thread-safe queue of runnables and an atomic draining flag that threads
 * can test and set in one step.
 */
package executors

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class Drainer(@JvmField val executor: Executor) {
    @JvmField val queue = ConcurrentLinkedQueue<Runnable>()
    @JvmField val draining = AtomicBoolean()
}
