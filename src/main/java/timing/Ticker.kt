/*
 * Bundles an untyped owner, handle and task; cancelHandle needs handle to be a non-null Future.
 */
package timing

import java.util.concurrent.Future

class Ticker(@JvmField var owner: Any?, @JvmField var handle: Any?, @JvmField var task: Any?) {
    fun cancelHandle() {
        (handle as Future<*>).cancel(false)
        handle = null
    }
}
