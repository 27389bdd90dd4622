// Stand-in for the Flutter embedding (no registry serves it): carries method calls between Dart and the app.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** The app sends a call to whatever listens on the Dart side of the channel. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** The app's handler for calls that Dart sends on the channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
