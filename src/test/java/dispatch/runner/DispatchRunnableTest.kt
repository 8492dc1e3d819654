/*
 * Runs DispatchRunnable with a payload and an integer kind and checks the effect of each kind on
 * that payload. Robolectric provides Handler, Looper and SQLite on the JVM. Each test gets a fresh
 * Scheduler and an in-memory database, and stop shuts the scheduler down afterwards. Several tests
 * run scheduled work by hand, or wait for it by submitting an empty task to the single-thread
 * executor, which can only run after the work queued before it.
 */
package dispatch.runner

import android.database.sqlite.SQLiteDatabase
import android.os.*
import androidx.lifecycle.*
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageTask
import engine.*
import events.Dispatcher
import executors.Drainer
import holders.TaskHolder
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.j_2
import java.io.IOException
import java.util.concurrent.*
import launch.*
import local.*
import mapping.Mapper
import markers.Marker
import migration.Migration
import net.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import scheduling.*
import support.*
import timing.Ticker
import ui.*

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val scheduler = Scheduler()
    // SQLiteDatabase.create(null) opens an in-memory database, and JUnit builds a new instance per
    // test, so every test starts with empty tables.
    private val persistence = SqlPersistence(SQLiteDatabase.create(null))

    @After
    fun stop() = scheduler.stop()

    private fun run(kind: Int, payload: Any?) = DispatchRunnable(payload, kind).run()

    // Collects column 0 of each row as a string, in the order the query returns them.
    private fun rows(sql: String) = ArrayList<String>().also { rows ->
        persistence.rawQuery(sql).consume { rows.add(it.getString(0)) }
    }

    @Test
    fun streamOpensWithOneHealthCheck() {
        var opened = 0
        val stream = HealthStream(scheduler) { opened++ }
        run(0, StreamHolder(stream))
        // The cast lets the test run the health check itself instead of waiting out the scheduled
        // delay.
        val check = stream.timeoutFuture as RunnableFuture<*>
        run(0, StreamHolder(stream))
        // A second open while a check is pending must reuse that check rather than schedule
        // another.
        assertSame(check, stream.timeoutFuture)
        check.run()
        // The gate is counted once per run, so two runs give 2.
        assertEquals(2, opened)
        assertEquals(StreamState.Healthy, stream.state)
    }

    @Test
    fun watchdogGoesOfflineOnlyWhileWaiting() {
        val watchdog = Watchdog()
        // Starting in phase 1 (waiting), kind 1 moves the watchdog to phase 3 (offline).
        run(1, watchdog)
        assertEquals(3, watchdog.phase)
        // Once the watchdog is no longer waiting, a repeat run must fail with
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run(1, watchdog) }
    }

    @Test
    fun sessionIsCancelledUnlessOpenOrClosing() {
        val cancelled = ArrayList<SessionState>()
        // Each state gets a fresh holder with a real pending future, and every run must clear that
        // future.
        for (state in SessionState.values()) {
            val holder = SessionHolder(object : Session {
                override val state = state
                override fun cancel() { cancelled.add(state) }
            })
            holder.pending = scheduler.executor.submit {}
            run(2, holder)
            assertNull(holder.pending)
        }
        // Only the Connecting and Closed sessions are expected to be cancelled.
        assertEquals(listOf(SessionState.Connecting, SessionState.Closed), cancelled)
    }

    @Test
    fun payloadsAreCalled() {
        val calls = ArrayList<String>()
        run(3, Connector { calls.add("connect") })
        run(7, OperationHost { calls.add("execute $it") })
        run(11, MenuHost { calls.add("menu") })
        val action = PendingAction(Runnable { calls.add("action") })
        run(12, action)
        // The second run on the same PendingAction adds nothing, so "action" appears once.
        run(12, action)
        run(13, Launcher { calls.add("launch") })
        run(17, Dispatcher { calls.add("dispatch $it") })
        run(18, object : Marker {})
        // The exact order of calls shows each payload ran once, and the Marker adds no entry.
        assertEquals(listOf("connect", "execute null", "menu", "action", "launch", "dispatch null"), calls)
        // Kind 18 casts its payload to Marker, so a String throws.
        assertThrows(ClassCastException::class.java) { run(18, "not a marker") }
        // Kind 16 rejects a Map.Entry payload with ClassCastException.
        assertThrows(ClassCastException::class.java) { run(16, mapOf(1 to 2).entries.first()) }
        val jni = FlutterJNI()
        run(14, EngineHolder(Engine(jni)))
        // Kind 14 reaches the JNI through both holders and prefetches its default font manager.
        assertTrue(jni.fontManagerPrefetched)
        val platform = j_2()
        run(15, platform)
        // Kind 15 must set the flag to false, not leave it null.
        assertEquals(false, platform.flag)
        val storage = StorageTask { throw IOException() }
        assertThrows(IOException::class.java) { run(10, storage) }
        // The IOException propagates out of the run, yet the task must still be marked finished.
        assertTrue(storage.finished)
    }

    @Test
    fun ownerGetsResultOnItsHandler() {
        var results = 0
        run(4, ResultHolder(object : Owner {
            override val dispatcher = Handler(Looper.getMainLooper())
            override fun onResult() { results++ }
        }))
        // The result is posted to the owner's main-looper Handler, so it is counted only after the
        // looper idles.
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, results)
    }

    @Test
    fun throwablesAreRethrownWithTheirCause() {
        val oom = OutOfMemoryError()
        // The OutOfMemoryError that is thrown wraps the original as its cause.
        assertSame(oom, assertThrows(OutOfMemoryError::class.java) { run(5, oom) }.cause)
        val other = IOException()
        // Any other throwable comes back as a RuntimeException whose cause is the original.
        assertSame(other, assertThrows(RuntimeException::class.java) { run(5, other) }.cause)
    }

    @Test
    fun tickerStopsSchedulerAndRunsTaskNowOnlyWithHandle() {
        var ran = 0
        val handle = CompletableFuture<Unit>()
        run(6, Ticker(scheduler, handle, Runnable { ran++ }))
        // With a handle, kind 6 cancels it and shuts down the owner's scheduler.
        assertTrue(scheduler.executor.isShutdown && handle.isCancelled)
        run(6, Ticker(Scheduler(), null, Runnable { ran++ }))
        // With no handle the task runs at once; the count is 1 because the first Ticker's task did
        // not run.
        assertEquals(1, ran)
    }

    @Test
    fun processPausesThenStops() {
        val owner = ProcessLifecycleOwner()
        owner.resumedCounter = 1
        owner.pauseSent = false
        run(8, owner)
        // With resumedCounter 1 and pauseSent false, the run leaves the registry at INITIALIZED.
        assertEquals(Lifecycle.State.INITIALIZED, owner.registry.currentState)
        owner.resumedCounter = 0
        run(8, owner)
        // With the counter at 0, the run must move the registry to CREATED.
        assertEquals(Lifecycle.State.CREATED, owner.registry.currentState)
    }

    @Test
    fun drainerRunsOneTaskPerPass() {
        val posted = ArrayList<Runnable>()
        val drainer = Drainer { posted.add(it) }
        var ran = 0
        repeat(2) { drainer.queue.add(Runnable { ran++ }) }
        run(9, drainer)
        drainer.draining.set(true)
        // Kind 9 posted one pass, which the test runs by hand; with draining already true it runs
        // one task.
        posted[0].run()
        assertEquals(1, ran)
        drainer.draining.set(false)
        posted[0].run()
        assertEquals(2, ran)
        // With draining reset, the same pass runs the second task, and no further pass is posted.
        assertEquals(1, posted.size)
    }

    @Test
    fun mappedTaskResultLandsInHolder() {
        val holder = TaskHolder(Source("config"), Mapper { Task("mapped ${it.config}") }, scheduler)
        run(19, holder)
        // get() returns only after work queued on the executor before this empty task has run.
        scheduler.executor.submit {}.get()
        assertEquals("mapped config", holder.result)
    }

    @Test
    fun backfillIndexesAndSchedulesNextPass() {
        persistence.exec("INSERT INTO remote_documents (path) VALUES ('a'), ('b')")
        val ticker = Ticker(Backfiller(persistence), scheduler, null)
        run(20, ticker)
        // One pass moves both rows from indexed 0 to 1.
        assertEquals(listOf("1", "1"), rows("SELECT indexed FROM remote_documents"))
        // The next pass is stored in ticker.task with more than 50 seconds still to go.
        assertTrue((ticker.task as ScheduledFuture<*>).getDelay(TimeUnit.SECONDS) > 50)
    }

    @Test
    fun garbageIsCollectedOnlyOverThreshold() {
        persistence.exec("INSERT INTO remote_documents (path) VALUES ('a'), ('b'), ('c')")
        persistence.exec("INSERT INTO mutation_queues VALUES ('u', 1, 'a')")
        val gc = GarbageCollector(persistence)
        run(21, GcTask(gc, GcSettings(3), scheduler))
        // Three rows at threshold 3 are not over it, so nothing is removed.
        assertEquals(3, rows("SELECT path FROM remote_documents").size)
        val task = GcTask(gc, GcSettings(2), scheduler)
        run(21, task)
        // At threshold 2, b and c are deleted, and a stays because mutation_queues references it.
        assertEquals(listOf("a"), rows("SELECT path FROM remote_documents"))
        assertTrue(task.collected && task.future != null)
    }

    @Test
    fun overlaysAreRebuiltOnlyWhenMigrationIsPending() {
        // User u has a in batch 1 and b in batches 2 and 3; user v has c in batch 4.
        persistence.exec("INSERT INTO mutation_queues VALUES ('u', 1, 'a'), ('u', 2, 'b'), ('u', 3, 'b'), ('v', 4, 'c')")
        persistence.exec("INSERT INTO document_overlays VALUES ('u', 'z', 1)")
        val overlays = "SELECT uid || path || largest_batch_id FROM document_overlays ORDER BY uid, path"
        run(22, Migration(persistence))
        // Without a BUILD_OVERLAYS row the migration changes nothing.
        assertEquals(listOf("uz1"), rows(overlays))
        persistence.exec("INSERT INTO data_migrations VALUES ('BUILD_OVERLAYS')")
        run(22, Migration(persistence))
        // u's overlay id is 1, so only batches 2 and 3 count: b gets 3, a is skipped and uz1
        // stays; v has no overlays and starts from -1, so c gets 4.
        assertEquals(listOf("ub3", "uz1", "vc4"), rows(overlays))
        // The migration row is removed once the migration has run.
        assertEquals(listOf<String>(), rows("SELECT * FROM data_migrations"))
    }
}
