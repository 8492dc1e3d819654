/*
 * Holds one untyped config value, which may be null.
 */
package options

class Options(@JvmField val config: Any?)
