// Stand-in for a shrunk Firebase Storage task: k() runs the work, a() marks it finished.
package com.google.firebase.storage

class u_2(@JvmField val work: Runnable) {
    @JvmField var finished = false

    fun k() = work.run()

    fun a() {
        finished = true
    }
}
