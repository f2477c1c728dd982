package st.suite.android.comm.http;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import st.suite.android.comm.ConfigLoader;
import st.suite.android.comm.http.model.SentryRequest;
import st.suite.android.comm.util.FileUtil;
import st.suite.android.comm.web_socket.model.SuitestDriveConfig;
import st.suite.android.suitestinstrumentalservice.util.Log;

/**
 * Sends crash reports to the report endpoint named by the host app's manifest meta-data
 * {@link #ENDPOINT_META_DATA}; a report that cannot be sent is kept in the cache dir and sent on
 * the next start.
 */
public class ErrorReporting {
    public static final String ENDPOINT_META_DATA = "st.suite.android.ERROR_REPORT_URL";
    private static final String REPORT_FILE_PREFIX = "st_error_report";

    @SuppressLint("StaticFieldLeak")
    private static Context context;
    /**
     * A single thread runs every send and every store, so reports go out one at a time, in the
     * order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Keeps the context and sends, off the calling thread, the reports an earlier run stored.
     */
    public static void init(Context context) {
        // The context is set before the task is submitted, because the task and every later send
        // read this static field.
        ErrorReporting.context = context;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                for (FileUtil.FileReadResult report : FileUtil.readTempFileContents(ErrorReporting.context, REPORT_FILE_PREFIX)) {
                    // A stored report is removed only after the endpoint accepts it. One with
                    // unreadable contents, or whose post fails again, stays for the next start.
                    if (report.contents != null && post(report.contents)) {
                        FileUtil.removeTempFile(ErrorReporting.context, report.fileName);
                    }
                }
            }
        });
    }

    /**
     * Writes the report at once, on the calling thread, as the process is about to die.
     */
    public static void storeException(Throwable throwable, Application application, @Nullable SuitestDriveConfig config) {
        // This does not go through the executor, because a queued task may never run before the
        // process ends.
        FileUtil.storeContentsToNewTempFile(application, REPORT_FILE_PREFIX, toJson(throwable, config));
    }

    /**
     * Posts the report off the calling thread and stores it when the post fails.
     */
    public static void sendException(Throwable throwable) {
        // Without a context there is no endpoint to read and no cache dir to store into.
        if (context == null) {
            Log.error("Error reporting not initialized, report dropped.", throwable);
            return;
        }
        // The report is built on the calling thread, so it holds the config and socket history of
        // the moment of the error, not of when the post runs.
        final String report = toJson(throwable, ConfigLoader.getCurrentlyLoadedConfig());
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!post(report)) {
                    FileUtil.storeContentsToNewTempFile(context, REPORT_FILE_PREFIX, report);
                }
            }
        });
    }

    private static String toJson(Throwable throwable, @Nullable SuitestDriveConfig config) {
        return new Gson().toJson(new SentryRequest(throwable, config, Log.getSocketHistory()));
    }

    /**
     * @return true when the endpoint accepted the report
     */
    private static boolean post(String report) {
        String url = getEndpoint();
        // A missing endpoint counts as a failed post, so the report is stored for the next start
        // rather than dropped.
        if (url == null) {
            Log.debug("No error report endpoint set, report kept.");
            return false;
        }
        // The connect and read timeouts are 5 s each.
        Send send = new Send().setConnectTimeout(5000).setReadTimeout(5000);
        try {
            send.start(url, report);
        } catch (IOException e) {
            Log.debug("Error report not sent: " + e.getMessage());
        }
        // A connect or write that fails leaves the code at -1, so the report counts as not sent.
        return send.getResponseCode() >= 200 && send.getResponseCode() < 300;
    }

    @Nullable
    private static String getEndpoint() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Both a missing meta-data bundle and a missing key give null.
            return info.metaData == null ? null : info.metaData.getString(ENDPOINT_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
