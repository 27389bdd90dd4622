// Stand-in for media3's UnstableApi marker annotation (androidx.media3:media3-common).
package androidx.media3.common.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Lacks media3's RequiresOptIn, so marked APIs need no opt-in here.
 */
@Retention(RetentionPolicy.CLASS)
public @interface UnstableApi {
}
