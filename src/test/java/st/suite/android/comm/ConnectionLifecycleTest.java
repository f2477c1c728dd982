package st.suite.android.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import st.suite.android.LibraryHarness;
import st.suite.android.comm.util.FileUtil;
import st.suite.android.example.ExampleActivity;
import st.suite.android.example.ExampleApplication;
import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;

/**
 * The connection's life: background close and resume, reconnect after a drop, reloadConfig,
 * process choice and webViewInit (jobs 1, 17, 18).
 */
public class ConnectionLifecycleTest extends LibraryHarness {

    /**
     * Clears close codes left by earlier tests, so polls below see only this test's closes.
     */
    private static ActivityController<ExampleActivity> startController() {
        backend().closes.clear();
        return startConnectedController(ExampleActivity.class);
    }

    /** Asserts the device sends no register frame while the looper runs for ms. */
    private static void assertNoRegister(long ms) {
        // Clearing first limits the check to frames sent during this pump.
        backend().frames.clear();
        pump(ms);
        for (String frame : backend().frames) {
            assertEquals(false, frame.startsWith("[\"register\""));
        }
    }

    @Test
    public void backgroundClosesAfterTenSecondsAndResumeKeepsOrReopens() throws Exception {
        ActivityController<ExampleActivity> controller = startController();
        // Kept to prove a resume within the window reuses the same socket.
        int connections = backend().connectionCount;

        controller.pause().stop();
        assertEquals("appOnBackground", grab(5, "\"type\":\"location\"").get("errorType").getAsString());
        // Returning after 3 s: no register for 9 s, no close and no new connection.
        pump(3000);
        controller.restart().resume();
        assertNoRegister(9000);
        assertNull(backend().closes.poll());
        assertEquals(connections, backend().connectionCount);

        controller.pause().stop();
        // After 9 s stopped there is still no close; the 3406 close comes only later.
        pump(9000);
        assertNull(backend().closes.poll());
        pumpUntil("close 3406", () -> backend().closes.peek() != null);
        assertEquals(3406, (int) backend().closes.poll());
        // A resume after the close reconnects, seen as a register frame and one more connection.
        controller.restart().resume();
        awaitFrame("[\"register\"");
        assertEquals(connections + 1, backend().connectionCount);
    }

    @Test
    public void droppedConnectionReconnectsOnceAliveAnswers401AndNormalCloseStays() {
        startController();
        // With the alive check answering 503, the device does not re-register after a 1001 drop;
        // once it answers 401 it does.
        backend().aliveStatus = 503;
        try {
            backend().closeConnections(1001);
            assertNoRegister(3000);
            backend().aliveStatus = 401;
            awaitFrame("[\"register\"");
        } finally {
            backend().aliveStatus = 401;
        }

        // A normal 1000 close brings no reconnect.
        backend().closeConnections(1000);
        assertNoRegister(3000);
    }

    @Test
    @Config(application = ExampleApplication.class)
    public void reloadConfigLoadsConfigWrittenAfterStartOncePerType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the load at start, a second after init, finds a config cut short: a failed load
        FileUtil.storeContent(app.getCacheDir(), "config_from_intent", "{\"backendSocket\":");
        pump(1500);
        FileUtil.removeTempFile(app, "config_from_intent");
        writeConfig(app, backend().socketUrl(), backend().aliveUrl());
        // An INIT reload does not pick up the new config: no register and no loaded config.
        SuitestInstrumentalApplication.getInstance().reloadConfig(ConfigLoader.ConfigReloadType.INIT);
        assertNoRegister(1500);
        assertNull(ConfigLoader.getCurrentlyLoadedConfig());

        // An INTENT reload loads the config written after start and registers.
        SuitestInstrumentalApplication.getInstance().reloadConfig(ConfigLoader.ConfigReloadType.INTENT);
        awaitFrame("[\"register\"");
        assertEquals(APP_ID, ConfigLoader.getCurrentlyLoadedConfig().appId);
    }

    @Test
    public void processNameChoosesTheInstrumentedProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        awaitFrame("[\"register\"");
        resetLibrary();
        // A process name other than the package name makes init create no instance.
        SuitestInstrumentalApplication.setProcessName("remote");
        SuitestInstrumentalApplication.init(app);
        assertNull(SuitestInstrumentalApplication.getInstance());

        resetLibrary();
        SuitestInstrumentalApplication.setProcessName(app.getPackageName());
        SuitestInstrumentalApplication.init(app);
        assertNotNull(SuitestInstrumentalApplication.getInstance());
        awaitFrame("[\"register\"");
    }

    @Test
    public void webViewInitLoadsConfigWithoutSocketOrOverlayUnlessDebug() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        awaitFrame("[\"register\"");
        resetLibrary();
        int connections = backend().connectionCount;
        // webViewInit loads the config yet opens no socket and puts no overlay on the activity.
        SuitestInstrumentalApplication.webViewInit(app);
        pumpUntil("config", () -> ConfigLoader.getCurrentlyLoadedConfig() != null);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        pump(1000);
        assertNull(overlay(activity));
        assertEquals(connections, backend().connectionCount);

        resetLibrary();
        // With debug set, webViewInit shows the overlay.
        SuitestInstrumentalApplication.debug();
        SuitestInstrumentalApplication.webViewInit(app);
        assertNotNull(overlay(Robolectric.buildActivity(ExampleActivity.class).setup().get()));
    }
}
