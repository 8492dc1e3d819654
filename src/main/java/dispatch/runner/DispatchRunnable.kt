/*
 * Runs one deferred action chosen by an integer kind, casting the untyped payload to the type that
 * kind expects, so a payload of the wrong type fails at the cast. Kinds 0 to 21 have their own
 * branches, and any other value falls to the migration branch. Several branches reschedule
 * themselves by building a new DispatchRunnable with the same payload and kind. Index backfill and
 * garbage collection repeat this way, and queue draining runs one task per execution. Other
 * branches open a stream and arm its timeout, expire a watchdog, cancel a pending session, send
 * process lifecycle events or rethrow internal errors.
 */
package dispatch.runner

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import auth.UserKey
import engine.EngineHolder
import events.Dispatcher
import executors.Drainer
import holders.TaskHolder
import java.util.HashSet
import java.util.Locale
import launch.Launcher
import launch.PendingAction
import listeners.Listener
import local.Backfiller
import local.GcSettings
import local.MigrationCheck
import logging.Logger
import mapping.Mapper
import markers.Marker
import migration.Migration
import options.Options
import precondition.Checks
import scheduling.Scheduler
import scheduling.TaskId
import support.Connector
import support.GcTask
import support.ResultHolder
import support.SessionHolder
import timing.Ticker
import ui.MenuHost
import ui.OperationHost

/**
 * Runnable that performs one of several deferred actions, chosen by [kind], on [payload].
 */
class DispatchRunnable private constructor(
    @JvmField val kind: Int,
    @JvmField val payload: Any?
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val holder = payload as StreamHolder
                val stream = holder.target
                Logger.log(1, stream.javaClass.simpleName, "(%x) Stream is open", System.identityHashCode(stream))
                stream.state = StreamState.Open
                stream.gate.open()
                // The timeout is armed only when no future is stored yet, so reopening a stream
                // does not stack a second timer. When it fires, DeferredRunnable kind 1 runs on
                // the same stream.
                if (stream.timeoutFuture == null) {
                    stream.timeoutFuture = stream.scheduler.schedule(
                        TaskId.HEALTH_CHECK_TIMEOUT,
                        HealthStream.timeout,
                        DeferredRunnable(stream, 1)
                    )
                }
            }
            1 -> {
                val watchdog = payload as Watchdog
                // This is the timer firing, so its reference is cleared first. The require then
                // asserts that phase 1 still holds, because a transition to another state should
                // have cancelled the timer.
                watchdog.timer = null
                Checks.require(
                    "Timer should be canceled if we transitioned to a different state.",
                    watchdog.phase == 1
                )
                watchdog.log(String.format(Locale.ENGLISH, "Backend didn't respond within %d seconds\n", 10))
                watchdog.transition(3)
            }
            2 -> {
                val holder = payload as SessionHolder
                val session = holder.session
                if (session != null) {
                    val s = session.state
                    // Only a session that is neither open nor already closing is cancelled, and an
                    // open session keeps running. pending is cleared in every case, including when
                    // session is null.
                    if (!s.isClosing && !s.isOpen) {
                        session.cancel()
                    }
                }
                holder.pending = null
            }
            3 -> {
                (payload as Connector).connect()
            }
            4 -> {
                val holder = payload as ResultHolder
                val owner = holder.owner
                owner.dispatcher.post(Callback(owner, 11))
            }
            5 -> {
                val throwable = payload as Throwable
                // An OutOfMemoryError is rewrapped as a new OutOfMemoryError with the original as
                // its cause, so it keeps its Error type. Any other throwable becomes a
                // RuntimeException, and this branch never returns normally.
                if (throwable is OutOfMemoryError) {
                    val err = OutOfMemoryError("Firestore (25.1.4) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data.")
                    err.initCause(throwable)
                    throw err
                }
                throw RuntimeException("Internal error in Cloud Firestore (25.1.4).", throwable)
            }
            6 -> {
                val ticker = payload as Ticker
                (ticker.owner as Scheduler).stop()
                // The scheduler is always stopped first. The task runs only when a handle exists,
                // and only after that handle is cancelled, so a ticker without a handle just
                // stops.
                if (ticker.handle != null) {
                    ticker.cancelHandle()
                    (ticker.task as Runnable).run()
                }
            }
            7 -> {
                (payload as OperationHost).execute(null)
            }
            8 -> {
                val owner = payload as ProcessLifecycleOwner
                val registry = owner.registry
                // ON_PAUSE is sent only when resumedCounter is zero, and it sets pauseSent. ON_STOP then
                // also needs pauseSent, so a stop never precedes a pause from this path.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    // stopSent is set after ON_STOP is dispatched, while pauseSent is set before
                    // ON_PAUSE.
                    owner.stopSent = true
                }
            }
            9 -> {
                val drainer = payload as Drainer
                val executor = drainer.executor
                val queue = drainer.queue
                val draining = drainer.draining
                // compareAndSet lets only one run drain at a time. A run that loses the race
                // returns without doing anything and relies on the active run to reschedule. For
                // example, three queued tasks give three chained executions, each polling one
                // task.
                if (draining.compareAndSet(false, true)) {
                    try {
                        // poll returns null on an empty queue, so a run with nothing queued only
                        // resets the flag.
                        val task = queue.poll()
                        task?.run()
                    } finally {
                        draining.set(false)
                        // Reschedule while work remains so each run handles one task.
                        if (!queue.isEmpty()) {
                            // This uses the payload-first constructor, keeping kind 9 and the same
                            // drainer.
                            executor.execute(DispatchRunnable(drainer, 9))
                        }
                    }
                }
            }
            10 -> {
                val storageTask = payload as com.google.firebase.storage.StorageTask
                try {
                    storageTask.run()
                } finally {
                    // finish() runs even when run() throws.
                    storageTask.finish()
                }
            }
            11 -> {
                (payload as MenuHost).invalidateOptionsMenu()
            }
            12 -> {
                val action = payload as PendingAction
                val r = action.runnable
                // The runnable is cleared only after it returns. If it throws, it stays set and a
                // later run calls it again.
                if (r != null) {
                    r.run()
                    action.runnable = null
                }
            }
            13 -> {
                Launcher.trigger(payload as Launcher)
            }
            14 -> {
                val holder = payload as EngineHolder
                holder.engine.jni.prefetchDefaultFontManager()
            }
            15 -> {
                (payload as io.flutter.plugin.platform.j_2).d(false)
            }
            16 -> {
                (payload as Map.Entry<*, *>).key!!.javaClass
                throw ClassCastException()
            }
            17 -> {
                (payload as Dispatcher).dispatch(null)
            }
            18 -> {
                payload as Marker
            }
            19 -> {
                val holder = payload as TaskHolder
                val source = holder.source as Source
                // The same Options instance goes to the mapper and to the completion listener, and
                // the listener runs on the scheduler's executor.
                val options = Options(source.config)
                (holder.function as Mapper).apply(options)
                    .addOnCompleteListener(
                        (holder.scheduler as Scheduler).executor,
                        Listener(2, holder, options)
                    )
            }
            20 -> {
                val ticker = payload as Ticker
                val backfiller = ticker.owner as Backfiller
                // The backfill runs in one transaction and its count is logged. Then this same
                // kind is scheduled again after Backfiller.INTERVAL, with the future stored in
                // ticker.task. If the transaction throws, no next run is armed.
                val written = backfiller.persistence.runTransaction(
                    "Backfill Indexes",
                    BackfillAction(backfiller, 16)
                )
                Logger.log(1, "IndexBackfiller", "Documents written: %s", written)
                ticker.task = (ticker.handle as Scheduler).schedule(
                    TaskId.INDEX_BACKFILL,
                    Backfiller.INTERVAL,
                    DispatchRunnable(ticker, 20)
                )
            }
            21 -> {
                val gcTask = payload as GcTask
                val gc = gcTask.gc
                val settings = gcTask.settings
                // collected is set and the next run is scheduled only after the transaction
                // returns, so an exception here stops the cycle.
                gc.persistence.runTransaction("Collect garbage", GcAction(9, gc, settings))
                gcTask.collected = true
                gcTask.future = gcTask.scheduler.schedule(
                    TaskId.GARBAGE_COLLECTION,
                    GcSettings.interval,
                    DispatchRunnable(gcTask, 21)
                )
            }
            else -> {
                val flush = payload as Migration
                // The one-element array gives the MigrationCheck consumer a slot it can write to,
                // and found[0] is read once consume returns.
                val found = arrayOf(false)
                val persistence = flush.persistence
                persistence.rawQuery("SELECT migration_name FROM data_migrations")
                    .consume(MigrationCheck(found, 1))
                // When the migration is pending, rebuild data for every user with queued mutations.
                if (found[0]) {
                    val users = HashSet<String>()
                    // use closes the cursor even if reading a row throws.
                    persistence.rawQuery("SELECT DISTINCT uid FROM mutation_queues")
                        .cursor()
                        .use { rows ->
                            while (rows.moveToNext()) {
                                users.add(rows.getString(0))
                            }
                        }
                    val store = persistence.queueStore
                    for (uid in users) {
                        val key = UserKey(uid)
                        val lastBatch = persistence.lastBatchId(key)
                        val queue = persistence.loadQueue(key, lastBatch)
                        // Keys from all of the user's batches are merged into one set, so a key
                        // shared by several batches is passed once to collectKeys.
                        val batches = HashSet<Any?>()
                        queue.allBatches().forEach {
                            batches.addAll(it.keys())
                        }
                        val sequence = persistence.sequenceFor(key)
                        val task = MutationTask(store, queue, sequence, persistence.lastBatchId(key), 17)
                        task.start(store.collectKeys(batches))
                    }
                    // The BUILD_OVERLAYS row is deleted only after the loop has handled every
                    // user, so an exception partway through leaves the row in place.
                    persistence.exec("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS")
                }
            }
        }
    }

    /**
     * The extra argument is ignored, and only kind and payload are kept.
     */
    constructor(kind: Int, payload: Any?, extra: Any?) : this(kind, payload)

    /**
     * This takes the same fields with payload first, which is the form the rescheduling branches
     * call.
     */
    constructor(payload: Any?, kind: Int) : this(kind, payload)
}
