import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dallalor.source.MainActivity;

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

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import platformserver.PlatformServer;

/**
 * The start: launches MainActivity as Android would and does the Dart side's part. Each line of the
 * calls file (-Dcalls=FILE) is "CHANNEL METHOD JSON-ARGS", "wait MS", "back" or "stop"; "${server}" in a
 * line is the stand-in platform server's base URL. Prints every reply and every call the app makes
 * back to Dart. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        PlatformServer platform = new PlatformServer("news-app", "news-app-secret", 3600);
        String server = platform.baseUrl();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DartExecutor dart = controller.get().getFlutterEngine().h();
        dart.setDartListener((channel, call, reply) ->
                System.out.println("<- " + channel + " " + call.method + " " + call.arguments));
        ActivityController<? extends Activity> screen = null; // a screen MainActivity started, shown over it
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim().replace("${server}", server);
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 3);
            switch (parts[0]) {
                case "wait":
                    // In 100 ms steps while as much real time passes, so work on other threads (the
                    // platform server's answers) lands while the looper runs.
                    for (long ms = Long.parseLong(parts[1]); ms > 0; ms -= 100) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 100)));
                        Thread.sleep(Math.min(ms, 100));
                    }
                    break;
                case "back":
                    (screen != null ? screen.get() : controller.get()).onBackPressed();
                    break;
                case "stop":
                    controller.pause().stop();
                    break;
                default:
                    Object args = parts.length > 2 ? dartValue(new JSONTokener(parts[2]).nextValue()) : null;
                    dart.fromDart(parts[0], new MethodCall(parts[1], args), new Printer(parts[1]));
                    shadowOf(Looper.getMainLooper()).idle();
            }
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            if (started != null && !started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                System.out.println("<> shown " + started.getComponent().getShortClassName() + " " + started.getExtras());
                // As Android shows a screen over the host: the host pauses, the screen comes up, the host stops.
                controller.pause();
                screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                controller.stop();
            }
            if (screen != null && screen.get().isFinishing()) {
                System.out.println("<> closed " + screen.get().getLocalClassName());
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
        return json;
    }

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
