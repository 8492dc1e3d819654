// Stand-in for Play services' Task: an .aar whose invariant listener can't take the code's call.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

/** A task that has finished with [result]. */
class Task<out T>(@JvmField val result: T) {
    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> {
        executor.execute { listener.onComplete(this) }
        return this
    }
}
