package holders

import model.MutationBatch

/** A task's inputs and [result]; as a user's mutation queue, [source] is the UserKey. */
class TaskHolder(@JvmField val source: Any?, @JvmField val function: Any?, @JvmField val scheduler: Any?) {
    /**
     * Null until a completion listener stores the task's result.
     */
    @JvmField var result: Any? = null
    @JvmField val batches = ArrayList<MutationBatch>()

    fun allBatches() = batches
}
