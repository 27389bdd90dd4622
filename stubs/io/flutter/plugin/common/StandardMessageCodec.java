// Stand-in for the Flutter embedding (no registry serves it): calls here carry Java values as Dart's
// standard codec decodes them (Integer, Long, Double, String, Boolean, List, Map), so nothing is encoded.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
