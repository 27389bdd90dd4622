// Stand-in for the comScore analytics SDK (an analytics service; no registry serves it): records what
// it is given.
package com.comscore;

import android.content.Context;

public final class Analytics {
    private static final Configuration configuration = new Configuration();
    private static Context startedWith;

    private Analytics() {
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void start(Context context) {
        startedWith = context;
    }

    public static boolean isStarted() {
        return startedWith != null;
    }
}
