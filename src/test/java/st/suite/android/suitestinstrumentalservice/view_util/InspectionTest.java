/*
 * Tests the admin commands that inspect the running app's views. Views are selected by a point
 * given as fractions of the overlay, by selector fields, by XPath or by identity-hash id, and then
 * navigated to parents and children. The overlay's highlighter and pointer views are checked after
 * each command. The tests also cover element, video and location info, suggested-element
 * highlights, freezing video playback, and registered video controllers. Each test starts a
 * connected activity first, and later commands act on the selection left by earlier ones, so the
 * order of calls within a test matters.
 */
package st.suite.android.suitestinstrumentalservice.view_util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.ref.Reference;

import st.suite.android.LibraryHarness;
import st.suite.android.example.ExampleActivity;
import st.suite.android.suitestinstrumentalservice.R;
import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.suitestinstrumentalservice.view.SuitestVideoController;

/**
 * Admin commands that inspect the started example app's views (jobs 6, 7, 9, 10, 20).
 */
public class InspectionTest extends LibraryHarness {

    /**
     * Gson's get returns null for a missing key, so an answer without "name" fails here with a
     * NullPointerException.
     */
    private static String name(JsonObject answer) {
        return answer.get("name").getAsString();
    }

    @Test
    public void selectByPointPicksInnermostViewAndNavigates() {
        ExampleActivity activity = startConnected();
        View overlay = overlay(activity);
        View button = activity.findViewById(android.R.id.button1);

        // With nothing selected yet, growing the selection fails.
        assertEquals("fail", admin(1, "\"type\":\"inspectLevel\",\"kind\":\"grow\"").get("result").getAsString());
        // a point off the screen selects nothing to move from
        admin(10, "\"type\":\"selectElement\",\"coordinates\":{\"x\":2,\"y\":2}");
        // The off-screen point left nothing selected, so growing and going under still fail.
        assertEquals("fail", admin(11, "\"type\":\"inspectLevel\",\"kind\":\"grow\"").get("result").getAsString());
        assertEquals("fail", admin(12, "\"type\":\"goUnder\"").get("result").getAsString());

        int[] location = new int[2];
        button.getLocationOnScreen(location);
        // Coordinates are fractions of the overlay: this is the button's vertical centre. For
        // example, a top of 300, a height of 96 and an overlay of 1000 give 348 / 1000 = 0.348.
        float y = (location[1] + button.getHeight() / 2f) / overlay.getHeight();
        JsonObject selected = admin(2, "\"type\":\"selectElement\",\"coordinates\":{\"x\":0.5,\"y\":" + y + "}");
        assertEquals("button1", name(selected));
        // The element id is the view's identity hash code, written as a string.
        assertEquals(String.valueOf(System.identityHashCode(button)), selected.get("_id").getAsString());
        assertTrue(selected.getAsJsonObject("selectors").get("xpath").getAsString().contains("button1"));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.highlighter).getVisibility());

        // Each step starts from the current selection: grow and goUnder move to the parent
        // LinearLayout, while shrink and goUpper return to button1.
        assertEquals("LinearLayout", name(admin(3, "\"type\":\"inspectLevel\",\"kind\":\"grow\"")));
        assertEquals("button1", name(admin(4, "\"type\":\"inspectLevel\",\"kind\":\"shrink\"")));
        assertEquals("LinearLayout", name(admin(5, "\"type\":\"goUnder\"")));
        assertEquals("button1", name(admin(6, "\"type\":\"goUpper\"")));

        // Sent as a raw frame, and the result is read from the pointer view rather than from an
        // answer.
        sendFrame("[\"adminCommand\",{\"uid\":7,\"type\":\"inspectMove\",\"x\":0.25,\"y\":0.5}]");
        View pointer = overlay.findViewById(R.id.pointer);
        // The pointer moves later, so this waits for it. Its x is the width times 0.25, truncated,
        // so 1080 gives 270.
        pumpUntil("pointer moved", () -> pointer.getX() == (int) (overlay.getWidth() * 0.25));
        assertEquals((int) (overlay.getHeight() * 0.5), (int) pointer.getY());

        assertEquals("success", admin(8, "\"type\":\"inspectHide\"").get("result").getAsString());
        assertEquals(View.GONE, overlay.findViewById(R.id.highlighter).getVisibility());
        // inspectShow finds the element by an XPath in "val" and shows the highlighter again.
        assertEquals("success", admin(9, "\"type\":\"inspectShow\",\"val\":\"//*[@id=\\\"text1\\\"]\"").get("result").getAsString());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.highlighter).getVisibility());
    }

    @Test
    public void selectBySelectorsXPathOrIdAndInfoKinds() {
        ExampleActivity activity = startConnected();
        // A red background gives text1 something for the "#FF0000" color selector to match.
        activity.findViewById(android.R.id.text1).setBackgroundColor(Color.RED);
        View button = activity.findViewById(android.R.id.button1);

        JsonObject byText = admin(1, "\"type\":\"selectElement\",\"selectors\":{\"text\":\"Press\"}");
        assertEquals("button1", name(byText));
        assertEquals(1, byText.get("elementCount").getAsInt());
        assertEquals("text1", name(admin(2, "\"type\":\"selectElement\",\"selectors\":{\"color\":\"#FF0000\"}")));
        // Of the three LinearLayout children matched, index 2 picks "edit", the second one, so the
        // count starts at 1.
        String second = "\"type\":\"selectElement\",\"selectors\":{\"xpath\":\"//LinearLayout/*\",\"ifMultipleFoundReturn\":2}";
        JsonObject secondChild = admin(3, second);
        assertEquals("edit", name(secondChild));
        assertEquals(3, secondChild.get("elementCount").getAsInt());
        // Position and size are sent as "x,y" and "w,h" strings, using the button's position
        // within its parent.
        assertEquals("button1", name(admin(4, "\"type\":\"selectElement\",\"selectors\":{\"position\":\"" + (int) button.getX()
                + "," + (int) button.getY() + "\",\"size\":\"" + button.getWidth() + "," + button.getHeight() + "\"}")));
        assertEquals("edit", name(admin(5, "\"type\":\"selectElement\",\"val\":\"//*[@id=\\\"edit\\\"]\"")));
        assertEquals("button1", name(admin(6, "\"type\":\"selectElement\",\"_id\":\"" + System.identityHashCode(button) + "\"")));
        // An unmatched selector comes back as an answer of type elementNotFound.
        JsonObject missing = admin(7, "\"type\":\"selectElement\",\"selectors\":{\"text\":\"No such text\"}");
        assertEquals("elementNotFound", missing.get("type").getAsString());

        assertEquals("text1", name(admin(8, "\"type\":\"info\",\"kind\":\"element\",\"val\":\"//*[@text=\\\"Hello\\\"]\"")));
        // With no video view or controller present, video info also comes back as elementNotFound.
        assertEquals("elementNotFound", admin(9, "\"type\":\"info\",\"kind\":\"video\"").get("type").getAsString());
        // Location info names the foreground activity's class.
        assertEquals(ExampleActivity.class.getName(), admin(10, "\"type\":\"info\",\"kind\":\"location\"").get("val").getAsString());
    }

    /** A text taller than the screen far down a scrolled column. */
    public static class ScrollActivity extends Activity {
        ScrollView scroll;
        TextView target;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            // The column holds spacers of 1000 and 3000 pixels around a 1000-pixel target, so the
            // target's top sits at y = 1000 in a 5000-pixel column.
            column.addView(new View(this), new LinearLayout.LayoutParams(10, 1000));
            target = new TextView(this);
            target.setText("Target");
            column.addView(target, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1000));
            column.addView(new View(this), new LinearLayout.LayoutParams(10, 3000));
            scroll = new ScrollView(this);
            scroll.addView(column);
            setContentView(scroll);
        }
    }

    @Test
    public void selectionScrollsTheFoundViewIntoSight() {
        ScrollActivity activity = startConnected(ScrollActivity.class);

        assertEquals("Target", admin(1, "\"type\":\"selectElement\",\"selectors\":{\"text\":\"Target\"}")
                .getAsJsonObject("info").get("text").getAsString());
        // its top comes into sight
        int top = activity.scroll.getScrollY();
        // Passes when scrollY <= target top < scrollY + height. For example, scrollY 1000 with a
        // height of 800 puts the top of 1000 just in sight.
        assertTrue(top + " " + activity.target.getTop(),
                top <= activity.target.getTop() && activity.target.getTop() < top + activity.scroll.getHeight());
    }

    @Test
    public void suggestionsHighlightLeafViewsWithIdsAndHideListedOnes() {
        ExampleActivity activity = startConnected();
        ViewGroup highlighters = overlay(activity).findViewById(R.id.highlighters);

        // withStructure adds the view tree to the answer, next to the suggested elements.
        JsonObject answer = admin(1, "\"type\":\"getSuggestedElements\",\"withStructure\":true");
        assertNotNull(answer.get("structure"));
        String buttonId = String.valueOf(System.identityHashCode(activity.findViewById(android.R.id.button1)));
        boolean buttonSuggested = false;
        for (JsonElement element : answer.getAsJsonArray("elements")) {
            // The OR collects whether any suggested element carries button1's id.
            buttonSuggested |= buttonId.equals(element.getAsJsonObject().get("_id").getAsString());
        }
        assertTrue(buttonSuggested);
        // One highlighter is expected per suggested element.
        assertEquals(answer.getAsJsonArray("elements").size(), highlighters.getChildCount());
        // Highlighters are tagged with the boxed identity hash, which findViewWithTag matches by
        // equals.
        View buttonHighlighter = highlighters.findViewWithTag(System.identityHashCode(activity.findViewById(android.R.id.button1)));
        assertEquals(View.VISIBLE, buttonHighlighter.getVisibility());

        // Elements to hide are listed by their string ids.
        assertEquals("success", admin(2, "\"type\":\"hideSuggestedElements\",\"elements\":[\"" + buttonId + "\"]").get("result").getAsString());
        assertEquals(View.GONE, buttonHighlighter.getVisibility());
    }

    @Test
    public void freezePausesViewsAndNextFreezeStartsThem() {
        ExampleActivity activity = startConnected();
        VideoView video = new VideoView(activity);
        ((LinearLayout) activity.findViewById(android.R.id.button1).getParent()).addView(video);
        // Started first, so the first freeze has playback to pause.
        video.start();
        ShadowVideoView shadow = shadowOf(video);

        assertEquals("success", admin(1, "\"type\":\"elementFreeze\"").get("result").getAsString());
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        // A second freeze toggles back and starts the video again.
        assertEquals("success", admin(2, "\"type\":\"elementFreeze\"").get("result").getAsString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }

    @Test
    public void registeredVideoControllerIsReportedUntilRemoved() {
        ExampleActivity activity = startConnected();
        Button button = activity.findViewById(android.R.id.button1);
        SuitestVideoController controller = new SuitestVideoController() {
            public Util.VideoInfo.State getState() { return Util.VideoInfo.State.PLAYING; }
            public int getDuration() { return 60000; }
            public int getCurrentPosition() { return 1500; }
            public String getUrl() { return "http://localhost/clip.mp4"; }
        };
        // Registers the controller against button1; the video info then reports the controller's
        // fixed values.
        SuitestInstrumentalApplication.addVideoControllerAndView(controller, button);

        JsonObject info = admin(1, "\"type\":\"info\",\"kind\":\"video\"").getAsJsonObject("info");
        assertEquals(60000, info.get("videoLength").getAsInt());
        assertEquals(1500, info.get("videoPos").getAsInt());
        // The PLAYING state is reported in lowercase.
        assertEquals("playing", info.get("videoState").getAsString());
        assertEquals("http://localhost/clip.mp4", info.get("videoUrl").getAsString());

        SuitestInstrumentalApplication.removeVideoController(button);
        assertEquals("elementNotFound", admin(2, "\"type\":\"info\",\"kind\":\"video\"").get("type").getAsString());
        // Keeps the controller reachable until both queries are done, so collection of the object
        // cannot affect them.
        Reference.reachabilityFence(controller);
    }
}
