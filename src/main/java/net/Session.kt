/*
 * Lists the connection states with open and closing checks, plus a cancellable session that
 * exposes its state.
 */
package net

enum class SessionState {
    Connecting, Open, Closing, Closed;

    val isOpen get() = this == Open
    val isClosing get() = this == Closing
}

interface Session {
    val state: SessionState

    fun cancel()
}
