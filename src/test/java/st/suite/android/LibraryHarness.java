package st.suite.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import st.suite.android.comm.ConfigLoader;
import st.suite.android.comm.Main;
import st.suite.android.comm.util.FileUtil;
import st.suite.android.comm.web_socket.WebSocketClient;
import st.suite.android.example.ExampleActivity;
import st.suite.android.example.ExampleApplication;
import st.suite.android.stubs.BackendStub;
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
    private static BackendStub backend;

    /** The example app, with the config the device is given written before the app starts. */
    public static class App extends ExampleApplication {
        @Override
        public void onCreate() {
            writeConfig(this, backend().socketUrl(), backend().aliveUrl());
            // animations follow the looper's clock, as on a device
            ShadowChoreographer.setPaused(true);
            super.onCreate();
        }
    }

    public static synchronized BackendStub backend() {
        if (backend == null) {
            try {
                backend = BackendStub.start(0, 0, System.getProperty("javax.net.ssl.trustStore"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    /** Writes the config into the cache dir, where the library reads the one the device was given. */
    public static void writeConfig(Context context, String socketUrl, String aliveUrl) {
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
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pump(10);
        }
    }

    /** Runs the main looper until the device sends a frame holding every part; frames before it are dropped. */
    public static String awaitFrame(String... parts) {
        String[] found = new String[1];
        pumpUntil("a frame with " + String.join(" ", parts), () -> {
            String frame;
            while ((frame = backend().frames.poll()) != null) {
                boolean all = true;
                for (String part : parts) {
                    all &= frame.contains(part);
                }
                if (all) {
                    found[0] = frame;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The frame's payload, the second element of its JSON array. */
    public static com.google.gson.JsonObject payload(String frame) {
        JsonArray array = JsonParser.parseString(frame).getAsJsonArray();
        return array.get(1).getAsJsonObject();
    }

    /** Resumes the example activity and waits until the library has registered and shows it. */
    public static ExampleActivity startConnected() {
        backend().frames.clear();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        awaitFrame("[\"register\"");
        pumpUntil("the connected status", () -> activity.getString(R.string.st_connected).equals(
                overlay(activity).<android.widget.TextView>findViewById(R.id.status_text).getText().toString()));
        return activity;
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
        if (instance != null) {
            ((Main) get(SuitestInstrumentalApplication.class, instance, "socket")).destroy();
            instance.getLogHandler().close();
        }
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
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
