// Stand-in for the comScore streaming measurement (an analytics service; no registry serves it):
// takes the states it is told; nothing here measures or reads them.
package com.comscore.streaming;

public class StreamingAnalytics {
    public void notifyPause() {
    }

    public void notifyEnd() {
    }
}
