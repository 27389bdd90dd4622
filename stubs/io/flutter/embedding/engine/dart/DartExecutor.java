// Stand-in for the Flutter embedding (no registry serves it): the engine's messenger. Calls from Dart
// (fromDart) reach the handler registered under the channel's name; calls the app sends reach the
// Dart-side listener.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side of the channels. */
    public interface DartListener {
        void onCall(String channel, MethodCall call, MethodChannel.Result reply);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    /** Dart calls a method on a channel; without a handler Dart gets a MissingPluginException error. */
    public void fromDart(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.error("MissingPluginException", "No handler for channel " + channel, null);
        } else {
            try {
                // Nothing stops a handler from replying twice; Flutter's messenger throws
                // IllegalStateException on a second reply.
                handler.onMethodCall(call, reply);
            } catch (RuntimeException e) {
                // Flutter's channel also attaches the exception's stack trace to this error.
                reply.error("error", e.getMessage(), null);
            }
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        if (dartListener != null) {
            dartListener.onCall(channel, call, reply);
        } else if (reply != null) {
            reply.notImplemented();
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
