/*
 * A single-method function that builds a Task from an Options value.
 */
package mapping

import com.google.android.gms.tasks.Task
import options.Options

fun interface Mapper {
    fun apply(options: Options): Task<*>
}
