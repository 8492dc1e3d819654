/*
 * Throws IllegalStateException carrying the message when the condition is false.
 */
package precondition

object Checks {
    fun require(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}
