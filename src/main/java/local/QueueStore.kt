/*
 * Sorts keys after casting each one to String, and upserts an overlay row that records a user's
 * path and batch id.
 */
package local

class QueueStore(@JvmField val persistence: SqlPersistence) {
    fun collectKeys(keys: Set<*>) = keys.map { it as String }.sorted()

    fun saveOverlay(uid: String, path: String, batchId: Int) {
        persistence.exec("INSERT OR REPLACE INTO document_overlays VALUES (?, ?, ?)", uid, path, batchId)
    }
}
