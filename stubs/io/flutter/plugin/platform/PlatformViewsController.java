// Stand-in for the Flutter embedding (no registry serves it): P() is the obfuscated getRegistry().
package io.flutter.plugin.platform;

public class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();

    public PlatformViewRegistry P() {
        return registry;
    }
}
