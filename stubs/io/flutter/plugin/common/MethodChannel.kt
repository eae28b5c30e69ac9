// Stand-in for Flutter's platform channels (Flutter is a host program no registry here serves):
// method calls pass as objects, without a codec, straight to the handler set on their channel.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The argument under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }
}

/** Carries the calls between the Dart side and the channels' handlers. */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Plays the Dart side: delivers [method] with [arguments] on [channel] and returns the reply,
     * or [NotImplemented] when no handler is set or the handler does not know the method.
     */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        var reply: Any? = NotImplemented
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = NotImplemented }
        })
        return reply
    }

    object NotImplemented {
        override fun toString() = "not implemented"
    }
}
