/*
 * Lets page scripts inside instrumented WebViews drive the service through a JavaScript bridge.
 * instrument records each view weakly in a static registry, enables JavaScript and exposes a
 * JsObject as window.suitest. Scripts can pull the loaded drive config as JSON, or push
 * Base64-encoded JSON messages. Data grabber messages are handed to a per-bridge TouchHandler on
 * the UI thread, along with the web view's offset inside the activity window. Replies go back
 * Base64-encoded, by loading a javascript: URL that calls
 * window.suitest.onSocketMessageFromNative. The static DP-to-PX flag is shared by every bridge and
 * read again on each message.
 */
package st.suite.android.suitestinstrumentalservice.view.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import st.suite.android.comm.ConfigLoader;
import st.suite.android.comm.web_socket.WebSocketClient;
import st.suite.android.comm.web_socket.model.ReceivedSocketMessage;
import st.suite.android.comm.web_socket.model.SuitestDriveConfig;
import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.suitestinstrumentalservice.communication.SocketMessageHandler;
import st.suite.android.suitestinstrumentalservice.communication.TouchHandler;
import st.suite.android.suitestinstrumentalservice.communication.model.response.Response;
import st.suite.android.suitestinstrumentalservice.util.Log;

public class SuitestWebViewInstrumentation {

    /**
     * Views are held weakly so the registry does not keep them alive. WeakReference does not
     * override equals, so the set cannot detect duplicates by itself; findWebView compares the
     * referents instead.
     */
    private static final Set<WeakReference<WebView>> webViews = new HashSet<>();

    /**
     * This flag is pushed into the TouchHandler on every incoming message, not only when the
     * handler is created, so a setDP2PX call affects the next message from every instrumented
     * view.
     */
    private static boolean coordinatesDP2PX = true;

    /**
     * Use to handle a web view in this package. Inject JS interface, etc.
     *
     * @param webView {@link WebView} which should be instrumented.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void instrument(WebView webView) {
        final WeakReference<WebView> weakWeb = new WeakReference<>(webView);
        // A freshly created WeakReference never equals a stored one, so duplicates are found by
        // searching for the same referent. A repeated call is logged and does nothing else.
        if (findWebView(webView) != null) {
            Log.error("WebView already instrumented.");
            return;
        }
        webViews.add(weakWeb);

        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge name makes this object reachable from page script as window.suitest.
        webView.addJavascriptInterface(new JsObject(webView), "suitest");
    }

    /**
     * Call before webview is destroyed.
     */
    public static void unInstrument(WebView webView) {
        // The returned iterator sits just past the matching entry, so remove() drops exactly that
        // entry. A view that was never instrumented is ignored.
        final Iterator<WeakReference<WebView>> iterator = findWebView(webView);
        if (iterator != null) {
            iterator.remove();
        }
    }

    @Nullable
    private static Iterator<WeakReference<WebView>> findWebView(WebView webView) {
        final Iterator<WeakReference<WebView>> iterator = webViews.iterator();
        while (iterator.hasNext()) {
            final WeakReference<WebView> weakWeb = iterator.next();
            // A cleared reference yields null from get(), and equals(null) is false, so dead
            // entries never match.
            if (webView.equals(weakWeb.get())) {
                return iterator;
            }
        }
        return null;
    }

    /**
     * JS interface exposed to the web content as window.suitest. Methods should be annotated with
     * JavascriptInterface annotation.
     */
    static class JsObject {

        private final WebView webView;
        /**
         * Created lazily on the first message and then reused for every later message through this
         * bridge.
         */
        private TouchHandler touchHandler;

        public JsObject(WebView webView) {
            this.webView = webView;
        }

        /**
         * Called from main "suitest" class of JSInterface as window.suitest.
         *
         * @return JSON representation of {@link SuitestDriveConfig}
         */
        @JavascriptInterface
        public String loadConfig() {
            String config = null;
            // When no config has been loaded, the page receives null.
            SuitestDriveConfig c = ConfigLoader.getCurrentlyLoadedConfig();
            if (c != null) {
                config = WebSocketClient.getGson().toJson(c);
            }
            Log.debug("Suitest.loadConfig(): " + config);
            return config;
        }

        /**
         * Called via JS interface from HTML when message for native received.
         * @param messageBase64 Base64-encoded JSON of a {@link ReceivedSocketMessage} sent from HTML.
         */
        @JavascriptInterface
        public void onSocketMessageFromHTML(final String messageBase64) {
            assert SuitestInstrumentalApplication.getInstance() != null;
            final Activity activity = SuitestInstrumentalApplication.getInstance().getCurrentActivity();
            // The activity is needed both to reach the UI thread and to measure the window, so
            // without it the message is dropped and no reply is sent.
            if (activity == null) {
                Log.error("Activity is null, cannot send response on JS interface.");
                return;
            }

            if (touchHandler == null) {
                // Bridge methods run on a background thread, while WebView calls such as loadUrl
                // belong on the UI thread, so each response is posted there.
                touchHandler = new TouchHandler(SuitestInstrumentalApplication.getInstance(), new TouchHandler.ResponseInterface() {
                    @Override
                    public void respond(final Response response) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = WebSocketClient.formatResponse(response);
                                Log.debug("Message to be send to JS interface: " + message);
                                if (message != null) {
                                    // Base64 encoding keeps quotes in the JSON from ending the
                                    // single-quoted JavaScript string literal.
                                    webView.loadUrl("javascript:window.suitest.onSocketMessageFromNative('" + new String(Base64.encode(message.getBytes(), Base64.DEFAULT), StandardCharsets.UTF_8) + "')");
                                }
                            }
                        });
                    }
                });
            }
            touchHandler.setCoordinatesDP2PX(coordinatesDP2PX);

            // The page sends Base64 text, which is decoded as UTF-8 here before it is parsed as
            // JSON.
            final String message = new String(Base64.decode(messageBase64, Base64.DEFAULT), StandardCharsets.UTF_8);
            Log.debug("JS Interface received decoded socket message: " + message);

            final ReceivedSocketMessage parsedMessage = WebSocketClient.getGson().fromJson(message, ReceivedSocketMessage.class);

            // Only the data grabber message type is handled; any other type is logged and gets no
            // reply.
            if (SocketMessageHandler.MessageType.RECEIVE_DATA_GRABBER.socketType.equals(parsedMessage.stringType)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // map coordinates from web view to attached activity
                        final int[] viewScreenLocation = new int[2];
                        // Both locations are screen coordinates. For example, a web view at
                        // (0,300) inside a decor view at (0,75) gives an offset of (0,225).
                        webView.getLocationOnScreen(viewScreenLocation);
                        Log.debug("web view left;top: " + viewScreenLocation[0] + ";" + viewScreenLocation[1]);

                        final int[] activityRootScreenLocation = new int[2];
                        activity.getWindow().getDecorView().getLocationOnScreen(activityRootScreenLocation);
                        Log.debug("activity decor view left;top: " + activityRootScreenLocation[0] + ";" + activityRootScreenLocation[1]);

                        // The subtraction turns the screen position into a position within the
                        // activity window. That offset goes into TouchMetaData so page-relative
                        // coordinates can be shifted.
                        viewScreenLocation[0] = viewScreenLocation[0] - activityRootScreenLocation[0];
                        viewScreenLocation[1] = viewScreenLocation[1] - activityRootScreenLocation[1];

                        touchHandler.onTouch(WebSocketClient.getGson(), parsedMessage.stringData, new TouchHandler.TouchMetaData(true, viewScreenLocation[0], viewScreenLocation[1]));
                    }
                });
            } else {
                Log.error("Unsupported message type on JS interface.");
            }
        }
    }

    /**
     * Applies to all bridges, both existing and future ones, starting from their next incoming
     * message.
     */
    public static void setDP2PX(boolean value) {
        coordinatesDP2PX = value;
    }
}
