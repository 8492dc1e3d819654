/*
 * A single-method launch callback that trigger simply invokes; PendingAction holds a runnable that
 * can be set to null.
 */
package launch

fun interface Launcher {
    fun launch()

    companion object {
        @JvmStatic
        fun trigger(launcher: Launcher) = launcher.launch()
    }
}

class PendingAction(@JvmField var runnable: Runnable?)
