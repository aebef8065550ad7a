// Stand-in for the Flutter engine (not served by any registry here): platform channels without
// byte codecs. The Dart side is played through BinaryMessenger: send a method call, listen to or
// cancel an event channel, and read what the Android side invoked on Dart.
package io.flutter.plugin.common

/**
 * A class here; Flutter's BinaryMessenger is an interface.
 */
class BinaryMessenger {

  val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
  val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

  /** Calls the Android side invoked on Dart, as "channel method(arguments)". */
  val invokedOnDart = ArrayList<String>()

  /** Plays Dart calling [method] on [channel]; the reply holds the answer once there is one. */
  fun send(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    val handler = methodHandlers[channel]
    if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
    return reply
  }

  fun listen(channel: String, sink: EventChannel.EventSink) =
    streamHandlers.getValue(channel).onListen(null, sink)

  fun cancel(channel: String) = streamHandlers.getValue(channel).onCancel(null)
}

/** Dart's end of one method call: "success(value)", "error(code, message)" or "notImplemented". */
class Reply : MethodChannel.Result {
  var answer: String? = null

  override fun success(result: Any?) { answer = "success($result)" }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    answer = "error($errorCode, $errorMessage)"
  }

  override fun notImplemented() { answer = "notImplemented" }
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(val messenger: BinaryMessenger, val name: String) {

  /**
   * Takes no null here; Flutter's version accepts null to remove the handler.
   */
  fun setMethodCallHandler(handler: MethodCallHandler) { messenger.methodHandlers[name] = handler }

  fun invokeMethod(method: String, arguments: Any?) {
    messenger.invokedOnDart += "$name $method($arguments)"
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }
}

class EventChannel(val messenger: BinaryMessenger, val name: String) {

  fun setStreamHandler(handler: StreamHandler) { messenger.streamHandlers[name] = handler }

  interface EventSink {
    /**
     * Only success here; Flutter's EventSink also has error and endOfStream.
     */
    fun success(event: Any?)
  }

  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink?)
    fun onCancel(arguments: Any?)
  }
}
