/*
 * Carries the SqlPersistence used by garbage collection and backfill, GC's threshold, which
 * GcAction compares to the remote_documents row count, and the removed-row count.
 */
package local

class GarbageCollector(@JvmField val persistence: SqlPersistence)

class GcSettings(@JvmField val threshold: Int) {
    companion object {
        const val interval = 300_000L
    }
}

class GcResult(@JvmField val removed: Int)

class Backfiller(@JvmField val persistence: SqlPersistence) {
    companion object {
        const val INTERVAL = 60_000L
    }
}
