/*
 * Formats the message, then logs it at debug for level 1 and as a warning for any other level.
 */
package logging

import android.util.Log

object Logger {
    @JvmStatic
    fun log(level: Int, tag: String, format: String, vararg args: Any?) {
        val message = String.format(format, *args)
        if (level == 1) Log.d(tag, message) else Log.w(tag, message)
    }
}
