/*
 * Groups small callback interfaces with mutable holders that background work reports into. Owner
 * supplies the Handler on which results arrive. SessionHolder and GcTask each keep a Future that
 * can be cleared or replaced, and GcTask also flags a completed collection.
 */
package support

import android.os.Handler
import java.util.concurrent.Future
import local.GarbageCollector
import local.GcSettings
import net.Session
import scheduling.Scheduler

fun interface Connector {
    fun connect()
}

interface Owner {
    val dispatcher: Handler

    fun onResult()
}

class ResultHolder(@JvmField val owner: Owner)

class SessionHolder(@JvmField val session: Session?) {
    @JvmField var pending: Future<*>? = null
}

class GcTask(
    @JvmField val gc: GarbageCollector,
    @JvmField val settings: GcSettings,
    @JvmField val scheduler: Scheduler
) {
    @JvmField var collected = false
    @JvmField var future: Future<*>? = null
}
