package st.suite.android.comm.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Small HTTP client: a GET, or a POST of a JSON body, keeping the status of the answer.
 */
public class Send {
    private int connectTimeout;
    private int readTimeout;
    /**
     * -1 means that no answer came.
     */
    private int responseCode = -1;

    public Send setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public Send setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public void start(String url) throws IOException {
        start(url, null);
    }

    /**
     * Sends a GET, or a POST when jsonBody is not null, and keeps the status code of the answer.
     */
    public void start(String url, String jsonBody) throws IOException {
        // The code is reset so that a call which fails before an answer arrives does not report
        // the previous call's status.
        responseCode = -1;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // With a null body the connection keeps its default method, GET.
            if (jsonBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            // For a status of 400 or above, HttpURLConnection gives the body through
            // getErrorStream, which may be null; getInputStream would throw. The body is closed,
            // not read.
            InputStream body = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (body != null) {
                body.close();
            }
        } finally {
            // The connection is disconnected in finally, so a call that throws also releases it.
            connection.disconnect();
        }
    }

    /**
     * @return the status code of the last answer, -1 when none came
     */
    public int getResponseCode() {
        return responseCode;
    }
}
