/*
 * Builds the crash report that Gson turns into JSON: the constructor takes the throwable's class
 * name, message and full printed stack trace, the ids from the optional config and a copy of the
 * socket history, and stamps the moment the report is built. All fields are public so Gson writes
 * them by their names.
 */
package st.suite.android.comm.http.model;

import android.support.annotation.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import st.suite.android.comm.web_socket.WebSocketClient;
import st.suite.android.comm.web_socket.model.SuitestDriveConfig;
import st.suite.android.suitestinstrumentalservice.communication.model.response.Response;

/**
 * Crash report document: the exception, when it happened, which app and device it came from and
 * the latest socket traffic.
 */
public class SentryRequest {
    public long timestamp;
    public ExceptionInfo exception;
    public Tags tags;
    public Breadcrumbs breadcrumbs;

    public static class ExceptionInfo {
        public String type;
        public String value;
        public String stacktrace;
    }

    public static class Tags {
        public String appId;
        public String remoteId;
        public String packageName;
    }

    public static class Breadcrumbs {
        public List<Breadcrumb> values;

        public static class Breadcrumb {
            public long timestamp;
            public String message;

            public Breadcrumb(long time, String message) {
                this.timestamp = time;
                this.message = message;
            }

            /**
             * Keeps the response as the text that goes over the socket.
             */
            public Breadcrumb(long time, Response response) {
                this(time, WebSocketClient.formatResponse(response));
            }
        }
    }

    public SentryRequest(Throwable throwable, @Nullable SuitestDriveConfig config,
                         Collection<Breadcrumbs.Breadcrumb> socketHistory) {
        // Milliseconds since the epoch at building time, not when the throwable was thrown.
        timestamp = System.currentTimeMillis();

        exception = new ExceptionInfo();
        exception.type = throwable.getClass().getName();
        // May be null when the throwable was made without a message.
        exception.value = throwable.getMessage();
        StringWriter stackTrace = new StringWriter();
        // printStackTrace writes the type, message, frames and any cause chain, so the stacktrace
        // text holds more than the frames alone.
        throwable.printStackTrace(new PrintWriter(stackTrace));
        exception.stacktrace = stackTrace.toString();

        tags = new Tags();
        // Without a config the tags object is still sent, with all three fields left null.
        if (config != null) {
            tags.appId = config.appId;
            tags.remoteId = config.remoteId;
            tags.packageName = config.packageName;
        }

        breadcrumbs = new Breadcrumbs();
        // A new list, so later additions to the caller's history do not change this report.
        breadcrumbs.values = new ArrayList<>(socketHistory);
    }
}
