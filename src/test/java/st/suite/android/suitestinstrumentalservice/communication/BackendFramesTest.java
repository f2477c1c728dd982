/*
 * Drives the started example app with frames sent over the socket and checks its replies and
 * overlay. Each test starts connected, sends a frame, and then awaits the reply frame or pumps
 * until the view changes, since handling is asynchronous. The tests cover ping, device status
 * icons and pointer, the test summary badge, preview data with its log entry and highlight, test
 * queries, and fatal answers to unknown or malformed messages.
 */
package st.suite.android.suitestinstrumentalservice.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import st.suite.android.LibraryHarness;
import st.suite.android.example.ExampleActivity;
import st.suite.android.suitestinstrumentalservice.R;

/**
 * Frames of the backend stand-in over the real socket, answered by the started example app.
 */
public class BackendFramesTest extends LibraryHarness {

    /**
     * Reads, through the Robolectric shadow, the resource id the ImageView's drawable was created
     * from, so icon checks compare ids rather than drawable objects.
     */
    private static int drawableOf(View overlay, int imageViewId) {
        return shadowOf(((ImageView) overlay.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pingIsAnsweredWithPong() {
        startConnected();
        // A plain ping echoes its argument, here "42", back in the pong.
        sendFrame("[\"ping\",\"42\"]");
        assertEquals("[\"pong\",\"42\"]", awaitFrame("[\"pong\""));

        // An admin ping is answered through passToAdmin, matched by its uid 7, with type pong and
        // result success.
        sendFrame("[\"adminCommand\",{\"type\":\"ping\",\"uid\":7}]");
        JsonObject pong = payload(awaitFrame("[\"passToAdmin\"", "\"uid\":7"));
        assertEquals("pong", pong.get("type").getAsString());
        assertEquals("success", pong.get("result").getAsString());
    }

    @Test
    public void deviceStatusSetsStatusTextAndIconAndRunningTestHidesPointer() {
        ExampleActivity activity = startConnected();
        View overlay = overlay(activity);
        TextView status = overlay.findViewById(R.id.status_text);

        sendFrame("[\"deviceStatus\",{\"type\":\"READY\"}]");
        pumpUntil("ready", () -> activity.getString(R.string.st_ready).equals(status.getText().toString()));
        // READY shows the green circle and DISABLED below shows the red one.
        assertEquals(R.drawable.st_status_ic_circle_green, drawableOf(overlay, R.id.status_icon));

        sendFrame("[\"deviceStatus\",{\"type\":\"DISABLED\"}]");
        pumpUntil("disabled", () -> activity.getString(R.string.st_disabled).equals(status.getText().toString()));
        assertEquals(R.drawable.st_status_ic_circle_red, drawableOf(overlay, R.id.status_icon));

        // The pointer is shown first with inspectMove at the screen's relative middle (0.5, 0.5),
        // so its hiding can be observed.
        sendFrame("[\"adminCommand\",{\"type\":\"inspectMove\",\"x\":0.5,\"y\":0.5,\"uid\":1}]");
        pumpUntil("pointer shown", () -> overlay.findViewById(R.id.pointer).getVisibility() == View.VISIBLE);
        // A TESTING status with isRunningTest true sets the pointer to GONE, not just INVISIBLE.
        sendFrame("[\"deviceStatus\",{\"type\":\"TESTING\",\"isRunningTest\":true}]");
        pumpUntil("pointer hidden", () -> overlay.findViewById(R.id.pointer).getVisibility() == View.GONE);
    }

    @Test
    public void testSummaryShowsResultBadge() {
        View overlay = overlay(startConnected());
        View summary = overlay.findViewById(R.id.summary);

        // A fail count of 1 gives the failed badge; the empty body below gives the passed badge,
        // so a missing fail count counts as a pass.
        sendFrame("[\"testSummary\",{\"fail\":1}]");
        pumpUntil("summary shown", () -> summary.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.st_summary_failed, drawableOf(overlay, R.id.summary_badge));

        sendFrame("[\"testSummary\",{}]");
        pumpUntil("passed badge", () -> drawableOf(overlay, R.id.summary_badge) == R.drawable.st_summary_passed);
    }

    @Test
    public void previewDataAddsLogEntryAndHighlightsMatchedView() {
        ExampleActivity activity = startConnected();
        View overlay = overlay(activity);
        LinearLayout log = overlay.findViewById(R.id.log_parent);
        View highlighter = overlay.findViewById(R.id.highlighter);

        // The selector text "Press" matches the example button, which the highlighter is then
        // sized to.
        sendFrame("[\"previewData\",{\"result\":\"success\",\"title\":\"Press it\",\"val\":{\"text\":\"Press\"}}]");
        pumpUntil("log entry", () -> log.getChildCount() == 1);
        assertEquals("Press it", ((TextView) log.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, highlighter.getVisibility());
        View button = activity.findViewById(android.R.id.button1);
        // The highlighter's layout size equals the matched button's laid-out width and height.
        assertEquals(button.getWidth(), highlighter.getLayoutParams().width);
        assertEquals(button.getHeight(), highlighter.getLayoutParams().height);
    }

    @Test
    public void clearAppDataQueryClearsDataAndAnswersSuccess() {
        ExampleActivity activity = startConnected();
        sendFrame("[\"testQuery\",{\"type\":\"clearAppData\",\"uid\":3}]");
        JsonObject answer = payload(awaitFrame("[\"testQueryResponse\""));
        assertEquals("success", answer.get("result").getAsString());
        // The shadow ActivityManager records the clear, which confirms the data was really cleared
        // and not only answered as success.
        assertTrue(shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());

        // An unknown query type answers fatal with errorType invalidInput.
        sendFrame("[\"testQuery\",{\"type\":\"noSuchQuery\",\"uid\":4}]");
        answer = payload(awaitFrame("[\"testQueryResponse\""));
        assertEquals("fatal", answer.get("result").getAsString());
        assertEquals("invalidInput", answer.get("errorType").getAsString());
    }

    @Test
    public void unknownTypeAndMalformedMessageAnswerFatalWithUid() {
        startConnected();
        // without a body there is no uid to answer
        sendFrame("[\"noSuchType\"]");
        // With a uid, the unknown type is answered under its own name noSuchType with result
        // fatal.
        sendFrame("[\"noSuchType\",{\"uid\":11}]");
        assertEquals("fatal", payload(awaitFrame("[\"noSuchType\"", "\"uid\":11")).get("result").getAsString());

        // A known type with a malformed field, fail given as a string, is still answered fatal
        // with its uid 12.
        sendFrame("[\"testSummary\",{\"uid\":12,\"fail\":\"many\"}]");
        assertEquals("fatal", payload(awaitFrame("[\"testSummary\"", "\"uid\":12")).get("result").getAsString());
    }
}
