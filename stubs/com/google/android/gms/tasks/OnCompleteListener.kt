// Stand-in for Play services' OnCompleteListener (see Task.kt).
package com.google.android.gms.tasks

fun interface OnCompleteListener<in T> {
    fun onComplete(task: Task<T>)
}
