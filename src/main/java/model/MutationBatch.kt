/*
 * Stores one batch id with the paths it writes, which the TreeSet keeps sorted and free of
 * duplicates.
 */
package model

import java.util.TreeSet

class MutationBatch(@JvmField val batchId: Int) {
    @JvmField val paths = TreeSet<String>()

    fun keys(): Set<String> = paths
}
