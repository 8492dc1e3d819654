// Stand-in for lifecycle-runtime, served only as an .aar that needs more .aars.
package androidx.lifecycle

class LifecycleRegistry {
    @JvmField var currentState = Lifecycle.State.INITIALIZED

    fun handleLifecycleEvent(event: Lifecycle.Event) {
        currentState = event.targetState
    }
}
