/*
 * Checks that device log lines written with android.util.Log reach the backend as passToAdmin
 * console messages while console logging is on. They stop after a "log off" admin command and come
 * back after "log on". The levels map to subtypes: i to info, e to error, d to log. Closing the
 * log handler must end the tail child process.
 */
package st.suite.android.suitestinstrumentalservice.log_capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;

import org.junit.Test;

import st.suite.android.LibraryHarness;
import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;

/**
 * Device log lines forwarded as console messages through the logcat stand-in, which ends when the
 * log handler closes (job 11).
 */
public class ConsoleLogTest extends LibraryHarness {

    private static JsonObject awaitConsole(String text) {
        // The frame must be a console message that contains the given text.
        return payload(awaitFrame("[\"passToAdmin\"", "\"type\":\"console\"", text));
    }

    @Test
    public void logLinesReachTheBackendWhileConsoleLogsAreOn() {
        startConnected();
        // SERVICE_CONNECTED turned them on
        android.util.Log.i("ExampleTag", "line one");
        assertEquals("info", awaitConsole("line one").get("subType").getAsString());

        sendFrame("[\"adminCommand\",{\"uid\":1,\"type\":\"log\",\"kind\":\"off\"}]");
        // The pump lets the off command take effect before the next line is written.
        pump(200);
        android.util.Log.e("ExampleTag", "line two");
        // One second gives a forwarded line time to arrive, so its absence is meaningful.
        pump(1000);
        for (String frame : backend().frames) {
            assertFalse(frame, frame.contains("line two"));
        }

        sendFrame("[\"adminCommand\",{\"uid\":2,\"type\":\"log\",\"kind\":\"on\"}]");
        pump(200);
        android.util.Log.e("ExampleTag", "line three");
        android.util.Log.d("ExampleTag", "line four");
        assertEquals("error", awaitConsole("line three").get("subType").getAsString());
        assertEquals("log", awaitConsole("line four").get("subType").getAsString());

        // A log command without a kind answers fatal.
        assertEquals("fatal", admin(3, "\"type\":\"log\"").get("result").getAsString());

        SuitestInstrumentalApplication.getInstance().getLogHandler().close();
        // The test passes once no child process whose command ends with "tail" remains.
        pumpUntil("logcat ended", () -> ProcessHandle.current().children().noneMatch(
                process -> process.info().command().orElse("").endsWith("tail")));
    }
}
