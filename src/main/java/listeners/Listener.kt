/*
 * A completion listener that copies the finished task's result into its TaskHolder, where callers
 * later read holder.result.
 */
package listeners

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import holders.TaskHolder
import options.Options

class Listener(
    @JvmField val kind: Int,
    @JvmField val holder: TaskHolder,
    @JvmField val options: Options
) : OnCompleteListener<Any?> {

    override fun onComplete(task: Task<Any?>) {
        holder.result = task.result
    }
}
