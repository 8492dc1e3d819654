// Stand-in for a Firebase Storage task, not on Maven Central: run() does the work, finish() ends it.
package com.google.firebase.storage

class StorageTask(@JvmField val work: Runnable) {
    @JvmField var finished = false

    fun run() = work.run()

    fun finish() {
        finished = true
    }
}
