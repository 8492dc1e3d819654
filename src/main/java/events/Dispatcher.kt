/*
 * A single-method callback that receives one event, which may be null.
 */
package events

fun interface Dispatcher {
    fun dispatch(event: Any?)
}
