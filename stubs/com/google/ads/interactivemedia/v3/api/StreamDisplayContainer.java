// Stand-in for the IMA SDK's StreamDisplayContainer (com.google.ads.interactivemedia.v3): the ad view and
// the player of a DAI stream.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

public interface StreamDisplayContainer {
    ViewGroup getAdContainer();

    VideoStreamPlayer getVideoStreamPlayer();
}
