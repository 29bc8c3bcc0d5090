/* Stand-in for the Flutter embedding's MethodCall: a method name and its arguments map. */
package io.flutter.plugin.common

class MethodCall(val method: String, private val arguments: Map<String, Any?> = emptyMap()) {

    /** The argument under [key], or null when it is missing. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}
