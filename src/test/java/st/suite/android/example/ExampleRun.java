package st.suite.android.example;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import st.suite.android.LibraryHarness;

/**
 * Runs the example app under Robolectric against the stand-ins started by hand (backend on
 * EXAMPLE_PORT, alive endpoint on the next port, error reports on the one after), printing the
 * library's log; not part of the test run. Port and seconds come from EXAMPLE_PORT and
 * EXAMPLE_SECONDS (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleRun.App.class)
public class ExampleRun {
    /**
     * Unset variables fall back to port 8443 and 60 seconds. A value that is not a number makes
     * parseInt throw when the class loads.
     */
    private static final int PORT = Integer.parseInt(System.getenv().getOrDefault("EXAMPLE_PORT", "8443"));
    private static final int SECONDS = Integer.parseInt(System.getenv().getOrDefault("EXAMPLE_SECONDS", "60"));

    /** The example app, given the config that points at the stand-in before it starts. */
    public static class App extends ExampleApplication {
        @Override
        public void onCreate() {
            // the library's log, printed and written where the logcat stand-in follows it
            OutputStream file = LibraryHarness.deviceLog();
            // Each byte goes both to stdout and to the device log file. Autoflush flushes on
            // println, so the file keeps up line by line.
            ShadowLog.stream = new PrintStream(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    System.out.write(b);
                    file.write(b);
                }

                @Override
                public void flush() throws IOException {
                    System.out.flush();
                    file.flush();
                }
            }, true);
            // The ports follow PORT: with 8443, the socket uses 8443, alive uses 8444 and reports
            // use 8445. This must run before super.onCreate, which starts the library.
            LibraryHarness.prepareDevice(this, "wss://localhost:" + PORT, "http://localhost:" + (PORT + 1) + "/alive",
                    "http://localhost:" + (PORT + 2) + "/report");
            super.onCreate();
        }
    }

    @Test
    public void run() {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // Keeps the looper running for SECONDS: 60 gives 60000 ms.
        LibraryHarness.pump(SECONDS * 1000L);
    }
}
