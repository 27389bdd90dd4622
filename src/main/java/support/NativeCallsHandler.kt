/*
 * Set as a MethodCallHandler; every call returns notImplemented, which the Dart side receives as a
 * MissingPluginException.
 */
package support

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handler of the "com.dallalor.source/nativeCalls" channel. No call of this channel is known to the
 * app, so every call answers notImplemented.
 */
class NativeCallsHandler(private val activity: Activity) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
