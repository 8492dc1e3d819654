// Stand-in for lifecycle-process, which Maven Central lacks and whose counters are private.
package androidx.lifecycle

class ProcessLifecycleOwner {
    @JvmField var startedCounter = 0
    @JvmField var resumedCounter = 0
    @JvmField var pauseSent = true
    @JvmField var stopSent = true
    @JvmField val registry = LifecycleRegistry()
}
