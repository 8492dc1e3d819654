/*
 * Wraps single units of background database work and callback delivery as Callable or Runnable
 * objects, each carrying an integer kind. The SQL actions go through their holder's
 * SqlPersistence.exec and return its changed-row count. MutationTask works on batches already
 * loaded into a TaskHolder and writes overlays through QueueStore.
 */
package dispatch.runner

import android.database.DatabaseUtils
import auth.UserKey
import holders.TaskHolder
import java.util.concurrent.Callable
import local.Backfiller
import local.GarbageCollector
import local.GcResult
import local.GcSettings
import local.QueueStore
import support.Owner

class BackfillAction(@JvmField val backfiller: Backfiller, @JvmField val kind: Int) : Callable<Int> {
    /**
     * Returns how many rows went from 0 to 1; a second call returns 0, since indexed rows no
     * longer match.
     */
    override fun call() = backfiller.persistence.exec("UPDATE remote_documents SET indexed = 1 WHERE indexed = 0")
}

class GcAction(
    @JvmField val kind: Int,
    @JvmField val gc: GarbageCollector,
    @JvmField val settings: GcSettings
) : Callable<GcResult> {
    /**
     * Deletes only when the row count is above the threshold: 3 rows with threshold 3 remove
     * nothing, while with threshold 2 every path absent from mutation_queues is deleted.
     */
    override fun call() = GcResult(
        if (DatabaseUtils.queryNumEntries(gc.persistence.db, "remote_documents") <= settings.threshold) 0
        else gc.persistence.exec("DELETE FROM remote_documents WHERE path NOT IN (SELECT path FROM mutation_queues)")
    )
}

/** Writes each key's overlay from the highest batch in (sequence, lastBatchId] that writes it. */
class MutationTask(
    @JvmField val store: QueueStore,
    @JvmField val queue: TaskHolder,
    @JvmField val sequence: Int,
    @JvmField val lastBatchId: Int,
    @JvmField val kind: Int
) {
    fun start(keys: List<String>) {
        // Throws ClassCastException unless the queue's source is a UserKey, which loadQueue sets.
        val uid = (queue.source as UserKey).uid
        for (key in keys) {
            // loadQueue lists batches by ascending id, so lastOrNull gives the highest match; with
            // sequence 1, lastBatchId 3 and key b in batches 2 and 3, batch 3 wins.
            val batch = queue.batches.lastOrNull { it.batchId in sequence + 1..lastBatchId && key in it.paths }
            // A key that no batch in range writes gets no overlay row.
            if (batch != null) store.saveOverlay(uid, key, batch.batchId)
        }
    }
}

class Callback(@JvmField val owner: Owner, @JvmField val kind: Int) : Runnable {
    override fun run() = owner.onResult()
}

class Source(@JvmField val config: Any?)
