// Stand-in for the Flutter embedding (no registry serves it): the codec of a platform view's creation arguments.
package io.flutter.plugin.common;

/**
 * Declares no methods; Flutter's MessageCodec declares encodeMessage and decodeMessage.
 */
public interface MessageCodec<T> {
}
