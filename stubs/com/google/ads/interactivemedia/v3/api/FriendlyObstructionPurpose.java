// Stand-in for the IMA SDK's FriendlyObstructionPurpose (com.google.ads.interactivemedia.v3).
package com.google.ads.interactivemedia.v3.api;

public enum FriendlyObstructionPurpose { VIDEO_CONTROLS, CLOSE_AD, OTHER, NOT_VISIBLE }
