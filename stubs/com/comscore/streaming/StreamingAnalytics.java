// Stand-in for the comScore streaming measurement (an analytics service; no registry serves it):
// records the last state it was told.
package com.comscore.streaming;

public class StreamingAnalytics {
    private String lastNotified;

    public void notifyPause() {
        lastNotified = "pause";
    }

    public void notifyEnd() {
        lastNotified = "end";
    }

    public String getLastNotified() {
        return lastNotified;
    }
}
