/*
 * Stand-in for the Flutter embedding's BinaryMessenger, without a codec: it keeps each channel's
 * handler and is the Dart side's way in, handing a method call to the handler of its channel.
 */
package io.flutter.plugin.common

class BinaryMessenger {

    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Delivers [call] on [channel] to its handler, which replies through [result]; false when none is registered. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(call, result)
        return true
    }
}
