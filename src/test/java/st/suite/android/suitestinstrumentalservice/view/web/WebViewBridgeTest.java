/*
 * Tests the window.suitest bridge that instrumenting a web view installs, driving it the way a
 * page would. A Base64 dataGrabber frame goes in through the "suitest" JavaScript interface, and
 * the answer comes back as a javascript: URL loaded into the same web view. The test activity
 * records every dispatched touch, so a tap asked for in page coordinates can be checked against
 * screen pixels. The test also covers instrumenting twice, uninstrumenting and a second,
 * separately instrumented web view.
 */
package st.suite.android.suitestinstrumentalservice.view.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import st.suite.android.LibraryHarness;
import st.suite.android.example.ExampleActivity;

/**
 * The window.suitest bridge of an instrumented web view (job 14).
 */
public class WebViewBridgeTest extends LibraryHarness {
    /**
     * Answers reach the page as this URL followed by Base64 text and a closing "')", and
     * tapFromPage cuts both ends off to decode them.
     */
    private static final String PREFIX = "javascript:window.suitest.onSocketMessageFromNative('";

    /** The example screen with two web views below its views; it records where touches land. */
    public static class WebActivity extends ExampleActivity {
        /**
         * There are two views, so the test can check that a second web view gets its own bridge
         * and receives its own answer.
         */
        final WebView[] webViews = new WebView[2];
        final List<int[]> touches = new ArrayList<>();

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Keeps the action and the truncated x and y of each event the activity receives,
            // before any view sees it.
            touches.add(new int[]{event.getActionMasked(), (int) event.getX(), (int) event.getY()});
            // Passes the event on so views still get the touch.
            return super.dispatchTouchEvent(event);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Appends to the parent of button1, which must be a LinearLayout or this cast throws.
            LinearLayout layout = (LinearLayout) findViewById(android.R.id.button1).getParent();
            for (int i = 0; i < webViews.length; i++) {
                webViews[i] = new WebView(this);
                // A fixed size in pixels gives each web view a real place on screen for the tap
                // offsets.
                layout.addView(webViews[i], new LinearLayout.LayoutParams(200, 100));
            }
        }
    }

    /** Taps through the page's bridge and gives the answer the page is handed. */
    private static JsonObject tapFromPage(WebView webView, int uid) {
        // Asks for a single tap at page point (10,10), tagged with uid so the answer can be
        // matched.
        String frame = "[\"dataGrabber\",{\"uid\":" + uid + ",\"type\":\"touch\",\"touchType\":\"tap\",\"action\":\"single\",\"coordinates\":{\"x\":10,\"y\":10}}]";
        SuitestWebViewInstrumentation.JsObject bridge = (SuitestWebViewInstrumentation.JsObject) shadowOf(webView).getJavascriptInterface("suitest");
        // The bridge takes the frame as Base64 of its UTF-8 bytes.
        bridge.onSocketMessageFromHTML(Base64.getEncoder().encodeToString(frame.getBytes(StandardCharsets.UTF_8)));
        // The answer arrives later, so this pumps until a URL with the prefix is loaded.
        // String.valueOf turns a not-yet-loaded null URL into "null", which does not match.
        pumpUntil("answer to the page", () -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith(PREFIX));
        String url = shadowOf(webView).getLastLoadedUrl();
        // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks. The
        // substring drops the prefix and the last two characters.
        String answer = new String(Base64.getMimeDecoder().decode(url.substring(PREFIX.length(), url.length() - 2)), StandardCharsets.UTF_8);
        assertTrue(answer, answer.startsWith("[\"dataGrabber\","));
        return payload(answer);
    }

    @Test
    public void pageLoadsConfigAndTouchesThroughTheBridgeUntilUninstrumented() {
        WebActivity activity = startConnected(WebActivity.class);
        WebView first = activity.webViews[0];

        SuitestWebViewInstrumentation.instrument(first);
        SuitestWebViewInstrumentation.JsObject bridge = (SuitestWebViewInstrumentation.JsObject) shadowOf(first).getJavascriptInterface("suitest");
        assertTrue(first.getSettings().getJavaScriptEnabled());
        // loadConfig hands the page a JSON config carrying the harness's app id.
        assertTrue(bridge.loadConfig().contains("\"appId\":\"" + APP_ID + "\""));

        assertEquals(7, tapFromPage(first, 7).get("uid").getAsInt());
        int[] location = new int[2];
        first.getLocationOnScreen(location);
        // Page points are scaled by display density and rounded half up. At density 1.5, 10
        // becomes (int) 15.5 = 15; at 2.0 it becomes 20.
        int offset = (int) (10 * activity.getResources().getDisplayMetrics().density + 0.5f);
        assertArrayEquals(new int[]{MotionEvent.ACTION_DOWN, location[0] + offset, location[1] + offset}, activity.touches.get(0));
        // Only the action of the second event is checked: the tap ends with an UP.
        assertEquals(MotionEvent.ACTION_UP, activity.touches.get(1)[0]);

        // Instrumenting an already instrumented view keeps its existing bridge object.
        SuitestWebViewInstrumentation.instrument(first);
        assertSame(bridge, shadowOf(first).getJavascriptInterface("suitest"));
        // After uninstrumenting, instrumenting again installs a fresh bridge.
        SuitestWebViewInstrumentation.unInstrument(first);
        SuitestWebViewInstrumentation.instrument(first);
        assertNotSame(bridge, shadowOf(first).getJavascriptInterface("suitest"));

        WebView second = activity.webViews[1];
        SuitestWebViewInstrumentation.instrument(second);
        // The answer with uid 8 must come back through the second view's own bridge.
        assertEquals(8, tapFromPage(second, 8).get("uid").getAsInt());
    }
}
