/*
 * Runs delayed tasks on one background thread and logs each scheduling at debug level with its
 * task id and delay.
 */
package scheduling

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import logging.Logger

enum class TaskId { HEALTH_CHECK_TIMEOUT, INDEX_BACKFILL, GARBAGE_COLLECTION }

class Scheduler {
    /**
     * With a single thread, scheduled tasks never overlap; each one starts only after the one
     * before it ends.
     */
    @JvmField val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    fun schedule(id: TaskId, delayMs: Long, task: Runnable): ScheduledFuture<*> {
        Logger.log(1, "Scheduler", "Scheduling %s in %d ms", id, delayMs)
        return executor.schedule(task, delayMs, TimeUnit.MILLISECONDS)
    }

    /**
     * After shutdown, new schedule calls are rejected with RejectedExecutionException.
     */
    fun stop() = executor.shutdown()
}
