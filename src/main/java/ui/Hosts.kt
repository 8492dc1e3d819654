/*
 * Two single-method callbacks: one refreshes an options menu, the other takes one input.
 */
package ui

fun interface MenuHost {
    fun invalidateOptionsMenu()
}

fun interface OperationHost {
    fun execute(input: Any?)
}
