// Stand-in for the IMA SDK's ImaSdkSettings (com.google.ads.interactivemedia.v3).
package com.google.ads.interactivemedia.v3.api;

public final class ImaSdkSettings {
    private String playerType;
    private String playerVersion;
    private boolean debugMode;

    public String getPlayerType() {
        return playerType;
    }

    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    public String getPlayerVersion() {
        return playerVersion;
    }

    public void setPlayerVersion(String playerVersion) {
        this.playerVersion = playerVersion;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
