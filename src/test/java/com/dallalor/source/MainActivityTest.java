/*
 * Sets MainActivity up under Robolectric and checks what its launch leaves in place. It expects a
 * method channel that answers notImplemented for an unknown method, and a started Analytics whose
 * first client carries the expected publisher id. It also expects the app title string copied into
 * MainActivity.appTitle, and an AnalyticsViewFactory registered for the view type that creates a
 * non-null view.
 */
package com.dallalor.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.comscore.Analytics;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import support.AnalyticsViewFactory;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchConfiguresTheFlutterEngine() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();

        // A one-element array lets the anonymous reply handler store a result that the test reads
        // afterwards; it stays null if no reply comes.
        final String[] answer = {null};
        engine.getDartExecutor().fromDart("com.dallalor.source/nativeCalls", new MethodCall("anything", null),
                new MethodChannel.Result() {
                    public void success(Object result) { answer[0] = "success"; }
                    public void error(String code, String message, Object details) { answer[0] = code; }
                    public void notImplemented() { answer[0] = "notImplemented"; }
                });
        // No looper is run before this check, so it passes only when the channel answers within
        // fromDart itself.
        assertEquals("notImplemented", answer[0]);
        assertTrue(Analytics.isStarted());
        assertEquals("YOUR_COMSCORE_PUBLISHER_ID", Analytics.getConfiguration().getClients().get(0).getPublisherId());
        assertEquals(activity.getString(R.string.app_title), MainActivity.appTitle);
        assertTrue(engine.getPlatformViewsController().getRegistry().getFactory("<platform-view-type>") instanceof AnalyticsViewFactory);
        assertNotNull(engine.getPlatformViewsController().getRegistry().getFactory("<platform-view-type>").create(activity, 1, null).getView());
    }
}
