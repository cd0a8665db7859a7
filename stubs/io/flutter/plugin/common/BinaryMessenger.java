/*
 * Stand-in for Flutter's BinaryMessenger (a host that is not served here). Calls pass as MethodCall
 * objects instead of encoded bytes: setMessageHandler registers a channel's handler, and send is
 * the Dart side's call on a channel, answered through the given Result.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  /** A channel with no handler answers notImplemented, as a missing plugin does. */
  public void send(String channel, MethodCall call, MethodChannel.Result callback) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) callback.notImplemented();
    else handler.onMethodCall(call, callback);
  }
}
