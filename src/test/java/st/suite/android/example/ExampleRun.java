package st.suite.android.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import st.suite.android.LibraryHarness;

/**
 * Runs the example app under Robolectric against a backend stand-in started by hand, printing the
 * library's log; not part of the test run. Port and seconds come from EXAMPLE_PORT and
 * EXAMPLE_SECONDS (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleRun.App.class)
public class ExampleRun {
    private static final int PORT = Integer.parseInt(System.getenv().getOrDefault("EXAMPLE_PORT", "8443"));
    private static final int SECONDS = Integer.parseInt(System.getenv().getOrDefault("EXAMPLE_SECONDS", "60"));

    /** The example app, given the config that points at the stand-in before it starts. */
    public static class App extends ExampleApplication {
        @Override
        public void onCreate() {
            ShadowLog.stream = System.out;
            ShadowChoreographer.setPaused(true);
            LibraryHarness.writeConfig(this, "wss://localhost:" + PORT, "http://localhost:" + (PORT + 1) + "/alive");
            super.onCreate();
        }
    }

    @Test
    public void run() {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        LibraryHarness.pump(SECONDS * 1000L);
    }
}
