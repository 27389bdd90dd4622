/*
 * Replays a script of actions against the app under Robolectric and prints what happens. A
 * PlatformServer starts first and MainActivity is set up with its Flutter engine. Each script line
 * then becomes one action: a call on the engine's Dart executor, a back press, a stop, a platform
 * view from a registered factory, or a push handed to the notification entry point. A listener
 * prints every call the app sends toward Dart, and a Printer prints the reply to each scripted
 * call. After every line, an activity the host started is brought up over it, and the host resumes
 * once that screen finishes.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dallalor.source.MainActivity;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import platformserver.PlatformServer;

/**
 * The start: launches MainActivity as Android would and does the Dart side's part. Each line of the
 * calls file (-Dcalls=FILE) is "CHANNEL METHOD JSON-ARGS", "wait MS", "back", "stop", "view VIEW-TYPE
 * VIEW-ID JSON-ARGS" (a platform view, as Flutter creates one) or "push JSON" (a received notification,
 * as the push service hands it over); "${server}" in a line is the stand-in platform server's base URL.
 * Prints every reply, every call the app makes back to Dart, the views and notifications. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        // Started before the activity so that its base URL can be put into every script line.
        PlatformServer platform = new PlatformServer("news-app", "news-app-secret", 3600);
        String server = platform.baseUrl();
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // engine is ready for the first line.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        // The listener receives channel, call and reply for each call toward Dart, and prints the
        // first two after "<-".
        dart.setDartListener((channel, call, reply) ->
                System.out.println("<- " + channel + " " + call.method + " " + call.arguments));
        ActivityController<? extends Activity> screen = null; // a screen MainActivity started, shown over it
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The substitution reaches every field, so ${server} may appear inside JSON arguments.
            // Trimming first lets indented "#" lines count as comments.
            line = line.trim().replace("${server}", server);
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // A limit of three keeps JSON with spaces whole: "ch m {"a": 1}" splits into ch, m and
            // {"a": 1}.
            String[] parts = line.split("\\s+", 3);
            switch (parts[0]) {
                case "wait":
                    // In 100 ms steps while as much real time passes, so work on other threads (the
                    // platform server's answers) lands while the looper runs.
                    for (long ms = Long.parseLong(parts[1]); ms > 0; ms -= 100) {
                        // For "wait 250" the steps are 100, 100 and 50 ms; zero or a negative
                        // count skips the loop.
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 100)));
                        Thread.sleep(Math.min(ms, 100));
                    }
                    break;
                // Goes to the tracked screen when there is one, otherwise to the host. A screen
                // that finishes here is closed by the check after the switch.
                case "back":
                    (screen != null ? screen.get() : controller.get()).onBackPressed();
                    break;
                case "stop":
                    controller.pause().stop();
                    break;
                case "view": {
                    // As Flutter creates an AndroidView: the factory registered for the view type makes it,
                    // with the creation params, and it is shown in the host's content.
                    String[] idArgs = parts[2].split("\\s+", 2);
                    View view = controller.get().getFlutterEngine().getPlatformViewsController().getRegistry().getFactory(parts[1]).create(controller.get(),
                            Integer.parseInt(idArgs[0]), idArgs.length > 1 ? dartValue(new JSONTokener(idArgs[1]).nextValue()) : null).getView();
                    controller.get().addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    List<String> children = new ArrayList<>();
                    // Only direct children are listed. For a view that is not a ViewGroup the loop
                    // condition fails at once and the list stays empty.
                    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                        children.add(((ViewGroup) view).getChildAt(i).getClass().getSimpleName());
                    }
                    System.out.println("<> view " + view.getClass().getSimpleName() + " tag=" + view.getTag() + " children=" + children);
                    break;
                }
                case "push": {
                    // The push service's part: the received notification goes to the app's extension.
                    JSONObject push = new JSONObject(line.split("\\s+", 2)[1]);
                    int id = push.getInt("id");
                    ShadowNotificationManager notifications = shadowOf(controller.get().getSystemService(NotificationManager.class));
                    // The notification already held under this id is kept, so the identity
                    // comparison below tells a fresh post from none.
                    Notification before = notifications.getNotification(id);
                    OneSignal.notificationReceived(controller.get().getApplicationContext(),
                            new OSNotification(id, push.optString("title"), push.optString("body")));
                    Notification posted = notifications.getNotification(id);
                    System.out.println(posted == null || posted == before ? "<> no notification posted" : "<> notification " + id
                            + " title=" + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " text=" + posted.extras.getCharSequence(Notification.EXTRA_TEXT)
                            + " smallIcon=" + controller.get().getResources().getResourceName(posted.getSmallIcon().getResId())
                            + " color=#" + Integer.toHexString(posted.color) + " sound=" + posted.sound + " defaults=" + posted.defaults);
                    break;
                }
                default:
                    // Any other first field is a channel name. The arguments are converted as the
                    // standard codec would deliver them, or are null when absent.
                    Object args = parts.length > 2 ? dartValue(new JSONTokener(parts[2]).nextValue()) : null;
                    dart.fromDart(parts[0], new MethodCall(parts[1], args), new Printer(parts[1]));
                    // One idle runs what the call posted to the main thread, so a reply made there
                    // is printed before the next line.
                    shadowOf(Looper.getMainLooper()).idle();
            }
            // getNextStartedActivity removes the intent it returns, so each start is handled once
            // and at most one per line. A start of MainActivity itself is dropped without effect.
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            if (started != null && !started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                System.out.println("<> shown " + started.getComponent().getShortClassName() + " " + started.getExtras());
                // As Android shows a screen over the host: the host pauses, the screen comes up, the host stops.
                controller.pause();
                // The screen gets the started intent with its extras, and setup brings it to
                // resumed before the host stops.
                screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                controller.stop();
            }
            // Checked after every line, so a screen that finished during a back press or a channel
            // call is closed in the same step.
            if (screen != null && screen.get().isFinishing()) {
                System.out.println("<> closed " + screen.get().getLocalClassName());
                // The order follows Android closing a screen: the screen pauses, the host restarts
                // and resumes, then the screen stops and is destroyed.
                screen.pause();
                controller.restart().resume();
                screen.stop().destroy();
                screen = null;
            }
        }
        platform.stop();
    }

    /** JSON as Dart's standard codec hands it over: Integer or Long, Double, String, Boolean, List, Map. */
    static Object dartValue(Object json) throws Exception {
        // JSONObject.NULL, also inside objects and arrays, becomes Java null, as Dart's null
        // arrives.
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, dartValue(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(dartValue(array.get(i)));
            return list;
        }
        // Scalars stay as the tokener made them, e.g. 3 as Integer, 3000000000 as Long and 1.5 as
        // Double.
        return json;
    }

    /**
     * Reply handler for one scripted call: each outcome is printed after "->" with the method
     * name, and error details are left out.
     */
    static final class Printer implements MethodChannel.Result {
        private final String method;

        Printer(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            System.out.println("-> " + method + " success " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println("-> " + method + " error " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            System.out.println("-> " + method + " notImplemented");
        }
    }
}
