package st.suite.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import st.suite.android.comm.ConfigLoader;
import st.suite.android.comm.Main;
import st.suite.android.comm.http.ErrorReporting;
import st.suite.android.comm.util.FileUtil;
import st.suite.android.comm.web_socket.WebSocketClient;
import st.suite.android.example.ExampleActivity;
import st.suite.android.example.ExampleApplication;
import st.suite.android.stubs.BackendStub;
import st.suite.android.stubs.ErrorReportStub;
import st.suite.android.suitestinstrumentalservice.R;
import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.suitestinstrumentalservice.communication.model.DeviceStatus;
import st.suite.android.suitestinstrumentalservice.view_util.AbstractPreviewLayer;

/**
 * Shared plumbing of the tests: the example app started against the backend stand-in over the real
 * TLS socket, waiting for the device's frames while the main looper runs, and the reset of the
 * library's one-per-process state after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryHarness.App.class)
public abstract class LibraryHarness {
    public static final String APP_ID = "example-app";
    public static final String REMOTE_ID = "device-1";
    /**
     * The handler is captured when the class loads, before any test installs one, so that the
     * reset can put it back.
     */
    private static final Thread.UncaughtExceptionHandler PLATFORM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();
    private static BackendStub backend;
    private static ErrorReportStub reports;

    /** The example app, given what the device gives it before it starts. */
    public static class App extends ExampleApplication {
        @Override
        public void onCreate() {
            // the library's log of every test, which the logcat stand-in follows
            ShadowLog.stream = new PrintStream(deviceLog(), true);
            // This runs before super.onCreate, so the config and the report endpoint are in place
            // when the example app starts.
            prepareDevice(this, backend().socketUrl(), backend().aliveUrl(), reports().url());
            super.onCreate();
        }
    }

    /**
     * Writes the config the device was given, puts the error-report endpoint into the app's
     * manifest data and lets animations follow the looper's clock, as on a device.
     */
    public static void prepareDevice(Application app, String socketUrl, String aliveUrl, String reportUrl) {
        writeConfig(app, socketUrl, aliveUrl);
        // A new Bundle replaces any meta-data the manifest had, leaving only the endpoint.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString(ErrorReporting.ENDPOINT_META_DATA, reportUrl);
        ShadowChoreographer.setPaused(true);
    }

    /** The file the library's log goes to, which the logcat stand-in follows ($DEVICE_LOG). */
    public static FileOutputStream deviceLog() {
        try {
            // The file opens in append mode, so every test adds to the same log.
            return new FileOutputStream(System.getenv("DEVICE_LOG"), true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized ErrorReportStub reports() {
        if (reports == null) {
            try {
                // Port 0 lets the system pick a free port; url() gives the one in use.
                reports = ErrorReportStub.start(0);
                reports.print = false;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return reports;
    }

    public static synchronized BackendStub backend() {
        if (backend == null) {
            try {
                backend = BackendStub.start(0, 0, System.getProperty("javax.net.ssl.trustStore"));
                // frames go to the test's checks; the library's log is in $DEVICE_LOG
                backend.print = false;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    /** Writes the config into the cache dir, where the library reads the one the device was given. */
    public static void writeConfig(Context context, String socketUrl, String aliveUrl) {
        // The values go into the JSON unescaped, so they must hold no quote or backslash.
        String config = "{\"backendSocket\":\"" + socketUrl + "\",\"backendHttpAlive\":\"" + aliveUrl
                + "\",\"remoteId\":\"" + REMOTE_ID + "\",\"appId\":\"" + APP_ID + "\",\"packageName\":\"" + context.getPackageName() + "\"}";
        try {
            FileUtil.storeContent(context.getCacheDir(), "config_from_intent", config);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper for about ms, its clock in step with real time. */
    public static void pump(long ms) {
        // The looper advances in 10 ms steps, each after a real 10 ms sleep, so background threads
        // keep pace with the looper's clock. For example, ms = 25 runs three steps, about 30 ms.
        for (long i = 0; i < ms; i += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs the main looper until the condition holds, failing after 15 s. */
    public static void pumpUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before each step, so one that already holds returns without
        // running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out waiting for " + what);
            }
            pump(10);
        }
    }

    /** Runs the main looper until the device sends a frame holding every part; frames before it are dropped. */
    public static String awaitFrame(String... parts) {
        return awaitFrame("a frame with " + String.join(" ", parts), frame -> {
            for (String part : parts) {
                if (!frame.contains(part)) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Runs the main looper until the device sends a frame that matches; frames before it are dropped. */
    public static String awaitFrame(String what, Predicate<String> matches) {
        // The result is held in an array so the lambda can set it.
        String[] found = new String[1];
        pumpUntil(what, () -> {
            String frame;
            // A frame that is polled and does not match is discarded; a later wait will not see
            // it.
            while ((frame = backend().frames.poll()) != null) {
                if (matches.test(frame)) {
                    found[0] = frame;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Sends the frame and gives the payload of the answer of answerType that carries uid. */
    public static JsonObject ask(String frame, String answerType, int uid) {
        sendFrame(frame);
        return payload(awaitFrame(answerType + " " + uid, answer -> {
            JsonArray array = JsonParser.parseString(answer).getAsJsonArray();
            // An answer matches only when its type is at index 0 and a payload object with this
            // uid is at index 1.
            return array.get(0).getAsString().equals(answerType) && array.get(1).isJsonObject()
                    && array.get(1).getAsJsonObject().has("uid") && array.get(1).getAsJsonObject().get("uid").getAsInt() == uid;
        }));
    }

    /** Sends an admin command with these fields and uid, and gives the payload of its answer. */
    public static JsonObject admin(int uid, String fields) {
        // fields are pasted in raw, so they must be JSON members without braces; use quote() for
        // string values.
        return ask("[\"adminCommand\",{\"uid\":" + uid + "," + fields + "}]", "passToAdmin", uid);
    }

    /** The frame's payload, the second element of its JSON array. */
    public static JsonObject payload(String frame) {
        JsonArray array = JsonParser.parseString(frame).getAsJsonArray();
        return array.get(1).getAsJsonObject();
    }

    /** Sends a data grabber request with these fields and uid, and gives the payload of its answer. */
    public static JsonObject grab(int uid, String fields) {
        return ask("[\"dataGrabber\",{\"uid\":" + uid + "," + fields + "}]", "dataGrabber", uid);
    }

    /** The xpath the library itself gives the view, as a selection by its _id answers it. */
    public static String xpathOf(View view, int uid) {
        // The _id sent is the view's identity hash code.
        return admin(uid, "\"type\":\"selectElement\",\"_id\":\"" + System.identityHashCode(view) + "\"")
                .getAsJsonObject("selectors").get("xpath").getAsString();
    }

    /** A JSON string literal of the text. */
    public static String quote(String text) {
        // Gson escapes quotes and backslashes, so any text gives a valid literal.
        return new com.google.gson.Gson().toJson(text);
    }

    /** Resumes the example activity and waits until the library has registered and shows it. */
    public static ExampleActivity startConnected() {
        return startConnected(ExampleActivity.class);
    }

    /** Resumes an activity of this type and waits until the library has registered and shows it. */
    public static <T extends Activity> T startConnected(Class<T> type) {
        return startConnectedController(type).get();
    }

    /** As startConnected, giving the controller that drives the activity's lifecycle. */
    public static <T extends Activity> ActivityController<T> startConnectedController(Class<T> type) {
        // The queue is cleared so that the wait below finds this start's register frame, not an
        // earlier one.
        backend().frames.clear();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        T activity = controller.get();
        awaitFrame("[\"register\"");
        // A register frame alone is not enough; the wait goes on until the overlay shows the
        // connected text.
        pumpUntil("the connected status", () -> activity.getString(R.string.st_connected).equals(
                overlay(activity).<android.widget.TextView>findViewById(R.id.status_text).getText().toString()));
        return controller;
    }

    /** The overlay the library put over the activity, or null. */
    public static View overlay(Activity activity) {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View window : wm.getViews()) {
            if (window.findViewById(R.id.status_text) != null) {
                return window;
            }
        }
        return null;
    }

    public static void sendFrame(String frame) {
        backend().send(frame);
    }

    /** Ends the library's one-per-process state, as the end of the app's process would. */
    @After
    public void resetLibrary() throws Exception {
        SuitestInstrumentalApplication instance = SuitestInstrumentalApplication.getInstance();
        // The instance is null when the library never started in this test.
        if (instance != null) {
            ((Application) get(SuitestInstrumentalApplication.class, instance, "application")).unregisterActivityLifecycleCallbacks(
                    (Application.ActivityLifecycleCallbacks) get(SuitestInstrumentalApplication.class, instance, "activityHandler"));
            Main socket = (Main) get(SuitestInstrumentalApplication.class, instance, "socket");
            // a config load still running would connect after the reset
            Object configLoader = get(Main.class, socket, "configLoader");
            // This waits up to 300 steps of 10 ms, about 3 s, for the load to finish.
            for (int i = 0; (Boolean) get(ConfigLoader.class, configLoader, "isConfigLoading") && i < 300; i++) {
                pump(10);
            }
            socket.destroy();
            instance.getLogHandler().close();
        }
        // the next test starts once the stand-in has seen this one's connections close
        for (int i = 0; backend != null && !backend.getConnections().isEmpty() && i < 500; i++) {
            // This waits up to 500 × 10 ms, 5 s, and then goes on even if connections remain open.
            Thread.sleep(10);
        }
        // The static state is reset only after the socket is destroyed and its connections are
        // gone, so nothing still running can set it again for the next test.
        Thread.setDefaultUncaughtExceptionHandler(PLATFORM_HANDLER);
        set(SuitestInstrumentalApplication.class, "instance", null);
        set(SuitestInstrumentalApplication.class, "processName", null);
        set(SuitestInstrumentalApplication.class, "isDebug", false);
        set(ConfigLoader.class, "suitestDriveConfig", null);
        set(WebSocketClient.class, "connectionStatus", WebSocketClient.ConnectionStatus.SERVICE_OFFLINE);
        set(AbstractPreviewLayer.class, "latestStatus", DeviceStatus.Type.WS_SERVICE_OFFLINE);
        set(AbstractPreviewLayer.class, "latestHasPlannedTests", false);
        set(Class.forName("st.suite.android.suitestinstrumentalservice.communication.DeviceStatusHandler"),
                "connectionStatus", DeviceStatus.Type.WS_SERVICE_OFFLINE);
    }

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        // The field is looked up on the given type only, not its superclasses.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null target means only static fields can be set.
        field.set(null, value);
    }
}
