// Stand-in for media3's AdViewProvider (androidx.media3:media3-common): where ads are drawn.
package androidx.media3.common;

import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public interface AdViewProvider {
    ViewGroup getAdViewGroup();

    default List<AdOverlayInfo> getAdOverlayInfos() {
        return Collections.emptyList();
    }
}
