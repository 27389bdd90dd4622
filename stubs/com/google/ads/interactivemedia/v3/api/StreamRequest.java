// Stand-in for the IMA SDK's StreamRequest (com.google.ads.interactivemedia.v3): a DAI stream request,
// live (asset key) or VOD (content source id and video id).
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

public interface StreamRequest {
    enum StreamFormat { DASH, HLS }

    String getAssetKey();

    String getContentSourceId();

    String getVideoId();

    StreamFormat getFormat();

    void setFormat(StreamFormat format);

    Map<String, String> getAdTagParameters();

    void setAdTagParameters(Map<String, String> adTagParameters);
}
