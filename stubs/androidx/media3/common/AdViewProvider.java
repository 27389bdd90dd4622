// Stand-in for media3's AdViewProvider (androidx.media3:media3-common): where ads are drawn.
package androidx.media3.common;

/**
 * Declares no methods, unlike media3's, which requires getAdViewGroup.
 */
public interface AdViewProvider {
}
