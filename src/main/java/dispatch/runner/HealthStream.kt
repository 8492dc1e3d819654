/*
 * Holds the state that a stream health check and a backend watchdog act on. A HealthStream moves
 * from Initial to Open to Healthy and keeps its pending check in timeoutFuture. Watchdog changes
 * phase only through transition, which first drops any timer.
 */
package dispatch.runner

import java.util.concurrent.Future
import logging.Logger
import scheduling.Scheduler

enum class StreamState { Initial, Open, Healthy }

class HealthStream(@JvmField val scheduler: Scheduler, @JvmField val gate: Gate) {
    @JvmField var state = StreamState.Initial
    @JvmField var timeoutFuture: Future<*>? = null

    fun interface Gate {
        fun open()
    }

    companion object {
        const val timeout = 10_000L
    }
}

class StreamHolder(@JvmField val target: HealthStream)

/** The stream's health check: clears its timer and turns Open into Healthy. */
class DeferredRunnable(@JvmField val stream: HealthStream, @JvmField val kind: Int) : Runnable {
    override fun run() {
        // Cleared first, so the field no longer points at the check that is now running.
        stream.timeoutFuture = null
        // Any other state, Initial included, is left as it is.
        if (stream.state == StreamState.Open) stream.state = StreamState.Healthy
    }
}

/** Tracks whether the backend answers: [phase] 1 waiting, 2 online, 3 offline. */
class Watchdog {
    @JvmField var phase = 1
    @JvmField var timer: Future<*>? = null

    fun log(message: String) = Logger.log(2, "Watchdog", "%s", message)

    fun transition(phase: Int) {
        // cancel(false) stops a pending timer but lets one that is already running finish.
        timer?.cancel(false)
        timer = null
        this.phase = phase
    }
}
