/*
 * Wraps one SQLiteDatabase. Construction creates the four tables if they are missing. The class
 * runs callables inside a transaction, executes statements with bound arguments, and reads rows
 * through Query cursors. The per-user helpers find the highest batch id or overlay id, and
 * loadQueue groups a user's queued rows into batches in ascending id order.
 */
package local

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import auth.UserKey
import holders.TaskHolder
import java.util.concurrent.Callable
import java.util.function.Consumer
import logging.Logger
import model.MutationBatch

class SqlPersistence(@JvmField val db: SQLiteDatabase) {
    @JvmField val queueStore = QueueStore(this)

    init {
        db.execSQL("CREATE TABLE IF NOT EXISTS data_migrations (migration_name TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS mutation_queues (uid TEXT, batch_id INTEGER, path TEXT)")
        // indexed defaults to 0, so a row inserted with only a path is one that BackfillAction
        // will mark.
        db.execSQL("CREATE TABLE IF NOT EXISTS remote_documents (path TEXT PRIMARY KEY, indexed INTEGER DEFAULT 0)")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS document_overlays " +
                "(uid TEXT, path TEXT, largest_batch_id INTEGER, PRIMARY KEY (uid, path))"
        )
    }

    fun <T> runTransaction(name: String, action: Callable<T>): T {
        Logger.log(1, "SqlPersistence", "Starting transaction: %s", name)
        db.beginTransaction()
        // If action throws, setTransactionSuccessful is skipped, endTransaction in finally rolls
        // back all of its writes, and the exception propagates.
        try {
            val result = action.call()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Only builds the query; nothing runs until cursor or consume is called.
     */
    fun rawQuery(sql: String, vararg args: String) = Query(sql, args)

    /**
     * Returns executeUpdateDelete's changed-row count, and use closes the statement even when
     * binding or execution throws.
     */
    fun exec(sql: String, vararg args: Any?): Int = db.compileStatement(sql).use { statement ->
        args.forEachIndexed { i, arg -> DatabaseUtils.bindObjectToProgram(statement, i + 1, arg) }
        statement.executeUpdateDelete()
    }

    fun lastBatchId(user: UserKey) = highest("batch_id", "mutation_queues", user)

    fun sequenceFor(user: UserKey) = highest("largest_batch_id", "document_overlays", user)

    /**
     * IFNULL turns the MAX of no rows into -1, so a user with no rows gets -1 rather than null.
     */
    private fun highest(column: String, table: String, user: UserKey) = DatabaseUtils.longForQuery(
        db, "SELECT IFNULL(MAX($column), -1) FROM $table WHERE uid = ?", arrayOf(user.uid)
    ).toInt()

    fun loadQueue(user: UserKey, lastBatchId: Int): TaskHolder {
        val queue = TaskHolder(user, null, null)
        val batches = queue.batches
        // ORDER BY batch_id keeps each batch's rows next to each other, so comparing against the
        // last batch tells when a new id starts.
        rawQuery(
            "SELECT batch_id, path FROM mutation_queues WHERE uid = ? AND batch_id <= ? ORDER BY batch_id",
            user.uid, lastBatchId.toString()
        ).consume { row ->
            if (batches.lastOrNull()?.batchId != row.getInt(0)) batches.add(MutationBatch(row.getInt(0)))
            batches.last().paths.add(row.getString(1))
        }
        return queue
    }

    inner class Query(private val sql: String, private val args: Array<out String>) {
        fun cursor(): Cursor = db.rawQuery(sql, args)

        /**
         * use closes the cursor after the last row, or when the consumer throws.
         */
        fun consume(consumer: Consumer<Cursor>) = cursor().use { while (it.moveToNext()) consumer.accept(it) }
    }
}
