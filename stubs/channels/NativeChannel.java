// Stand-in for the host's method channel wrapper (no registry serves it): setHandler is setMethodCallHandler.
package channels;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class NativeChannel extends MethodChannel {
    public NativeChannel(BinaryMessenger messenger, String name) {
        super(messenger, name);
    }

    public void setHandler(MethodCallHandler handler) {
        setMethodCallHandler(handler);
    }
}
