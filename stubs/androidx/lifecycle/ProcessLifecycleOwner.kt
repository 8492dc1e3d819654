// Stand-in for lifecycle-process, whose jar lacks the shrunk field names the code reads.
package androidx.lifecycle

class ProcessLifecycleOwner {
    // a: activities started, b: resumed, c: pause sent, d: stop sent.
    @JvmField var a = 0
    @JvmField var b = 0
    @JvmField var c = true
    @JvmField var d = true
    @JvmField val f = LifecycleRegistry()
}
