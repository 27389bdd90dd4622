// Stand-in for the Flutter embedding (no registry serves it): the platform views' controller, holding their registry.
package io.flutter.plugin.platform;

public class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();

    public PlatformViewRegistry getRegistry() {
        return registry;
    }
}
