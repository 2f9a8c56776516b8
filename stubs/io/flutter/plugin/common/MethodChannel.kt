// Stand-in for Flutter's method channels, which no registry serves; the messenger is Dart's end.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    fun <T> argument(key: String) = (arguments as? Map<*, *>)?.get(key) as T?
}

class BinaryMessenger {
    val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    val sent = mutableListOf<Pair<String, MethodCall>>()
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) { messenger.handlers[name] = handler }

    /**
     * Only records the call in sent; Flutter's version encodes it and sends it to Dart.
     */
    fun invokeMethod(method: String, arguments: Any?) { messenger.sent += name to MethodCall(method, arguments) }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(code: String, message: String?, details: Any?)
        fun notImplemented()
    }
}
