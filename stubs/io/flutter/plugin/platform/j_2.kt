// Stand-in for a shrunk Flutter platform class; it keeps the flag it is given.
package io.flutter.plugin.platform

class j_2 {
    @JvmField var flag: Boolean? = null

    fun d(value: Boolean) {
        flag = value
    }
}
