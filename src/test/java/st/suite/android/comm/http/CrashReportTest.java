/*
 * Checks the library's crash-report path under Robolectric. An exception left uncaught on a thread
 * is written as one report file in the app's cache directory. The file stays there while the
 * report endpoint refuses it, and it is posted and then deleted once the endpoint accepts it. The
 * restart helper resets the library and sets a prior default handler before each init, and the
 * recorder then shows the exception still reaches that handler. The second test shows a report
 * sent at once when a touch is refused, with the earlier socket traffic in it.
 */
package st.suite.android.comm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import st.suite.android.LibraryHarness;
import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;

/**
 * Crash reports: stored on an uncaught exception, sent on the next start, and sent at once by
 * sendException, to the error-report stand-in (job 19).
 */
public class CrashReportTest extends LibraryHarness {
    /**
     * Only files with this name prefix count as reports, so other cache files never change the
     * counts below.
     */
    private static final FilenameFilter REPORTS = (dir, name) -> name.startsWith("st_error_report");

    /**
     * Starts the library again, as the next process of the app would, with this handler installed
     * before it, and waits until it registers.
     */
    private void restart(Application app, Thread.UncaughtExceptionHandler installedBefore) throws Exception {
        resetLibrary();
        // This is set before init so the handler is already in place when the library starts; the
        // recorder then getting the exception shows it is passed on.
        Thread.setDefaultUncaughtExceptionHandler(installedBefore);
        // Old frames are dropped so the register awaited below comes from this start and not an
        // earlier one.
        backend().frames.clear();
        SuitestInstrumentalApplication.init(app);
        awaitFrame("[\"register\"");
    }

    @Test
    public void uncaughtExceptionIsStoredAndSentOnTheNextStartOnceAccepted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The harness's own start must have registered before restart resets the library.
        awaitFrame("[\"register\"");
        // A one-element array lets the lambda hand the caught exception out to the test.
        Throwable[] previous = new Throwable[1];
        Thread.UncaughtExceptionHandler recorder = (thread, e) -> previous[0] = e;
        restart(app, recorder);

        // The thread has no handler of its own, so its exception goes to the default handler set
        // by restart.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crashed on purpose");
        });
        crashing.start();
        // The uncaught handler runs on the dying thread before it ends, so after join the file and
        // previous[0] are already set.
        crashing.join();
        assertNotNull(previous[0]);
        File[] stored = app.getCacheDir().listFiles(REPORTS);
        assertEquals(1, stored.length);
        String report = new String(Files.readAllBytes(stored[0].toPath()));
        // The report must name the exception class, its message and the app id.
        assertTrue(report, report.contains("java.lang.IllegalStateException") && report.contains("crashed on purpose")
                && report.contains(APP_ID));

        reports().accepting = false;
        // The refusal count is read first, so the wait below needs a new refusal rather than one
        // left from before.
        int refused = reports().refused;
        restart(app, recorder);
        pumpUntil("refused post", () -> reports().refused > refused);
        // A refused post must leave the single stored file in place for the next start.
        assertEquals(1, app.getCacheDir().listFiles(REPORTS).length);

        reports().accepting = true;
        // The queue is emptied so the poll below returns only the post made by this start.
        reports().reports.clear();
        restart(app, recorder);
        // The posted body equals the stored file's text, and the file is deleted only after that,
        // so its removal is awaited separately.
        assertEquals(report, reports().reports.poll(10, TimeUnit.SECONDS));
        pumpUntil("stored report deleted", () -> app.getCacheDir().listFiles(REPORTS).length == 0);
    }

    @Test
    public void secondTouchWhileOneRunsSendsReportWithSocketHistory() throws Exception {
        startConnected();
        reports().reports.clear();
        // The long tap is sent without waiting for its answer, so it is still running when the
        // single tap with uid 2 arrives.
        sendFrame("[\"dataGrabber\",{\"uid\":1,\"type\":\"touch\",\"touchType\":\"tap\",\"action\":\"long\",\"coordinates\":{\"x\":5,\"y\":5}}]");
        assertEquals("internalError", grab(2, "\"type\":\"touch\",\"touchType\":\"tap\",\"action\":\"single\",\"coordinates\":{\"x\":5,\"y\":5}")
                .get("errorType").getAsString());
        String report = reports().reports.poll(10, TimeUnit.SECONDS);
        assertNotNull(report);
        // "register" in the report shows that it carries the earlier socket frames along with the
        // refusal message.
        assertTrue(report, report.contains("Another touch request already in execution") && report.contains("register"));
    }
}
