/*
 * Sends touch requests as dataGrabber messages and checks what reaches the example button. Taps by
 * xpath or by screen coordinates click it. Double taps, swipes and scrolls deliver a down,
 * optional moves and an up, and each is answered once. A touch sent while a long tap runs is
 * refused with internalError. In debug mode a touch highlight showing the coordinates appears
 * before the answer.
 */
package st.suite.android.suitestinstrumentalservice.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import st.suite.android.LibraryHarness;
import st.suite.android.example.ExampleActivity;
import st.suite.android.suitestinstrumentalservice.R;
import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;

/**
 * dataGrabber touch requests dispatched as motion events to the started example app (job 13).
 */
public class TouchTest extends LibraryHarness {

    /** Motion event actions the view receives. */
    private static List<Integer> recordTouches(View view) {
        // The listener returns false so the button still handles each event, and clicks keep
        // counting.
        List<Integer> actions = new ArrayList<>();
        view.setOnTouchListener((v, event) -> {
            actions.add(event.getActionMasked());
            return false;
        });
        return actions;
    }

    private static String center(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Screen position plus half the size, with integer division: a button at (0, 100)
        // measuring 200 by 48 gives x 100 and y 124.
        return "\"coordinates\":{\"x\":" + (location[0] + view.getWidth() / 2) + ",\"y\":" + (location[1] + view.getHeight() / 2) + "}";
    }

    /** Sends the touch, checks its one answer and that the view got down, moves if any, and up. */
    private static void touchOnce(int uid, String fields, List<Integer> actions, boolean moves) {
        // Clearing first means only this touch's events are checked.
        actions.clear();
        assertFalse(grab(uid, "\"type\":\"touch\"," + fields).has("errorType"));
        // The extra 300 ms gives a second answer time to arrive if the gesture were answered
        // twice.
        pump(300);
        for (String frame : backend().frames) {
            // The uid must be followed by "}" or "," so that uid 1 does not match a frame carrying
            // uid 12.
            assertFalse("answered twice: " + frame, frame.contains("\"uid\":" + uid + "}") || frame.contains("\"uid\":" + uid + ","));
        }
        assertEquals(MotionEvent.ACTION_DOWN, (int) actions.get(0));
        assertEquals(MotionEvent.ACTION_UP, (int) actions.get(actions.size() - 1));
        // Move events are expected only for swipes and scrolls; taps must have none.
        assertEquals(moves, actions.contains(MotionEvent.ACTION_MOVE));
    }

    @Test
    public void tapsClickTheButtonAndAnswerWhenTheGestureEnds() {
        ExampleActivity activity = startConnected();
        View button = activity.findViewById(android.R.id.button1);
        String xpath = xpathOf(button, 1);

        // The first tap addresses the button by xpath and the second by its centre coordinates,
        // and each raises clicks by one.
        grab(2, "\"type\":\"touch\",\"touchType\":\"tap\",\"action\":\"single\",\"selector\":{\"xpath\":" + quote(xpath) + "}");
        pumpUntil("click", () -> activity.clicks == 1);
        grab(3, "\"type\":\"touch\",\"touchType\":\"tap\",\"action\":\"single\"," + center(button));
        pumpUntil("second click", () -> activity.clicks == 2);

        // A tap whose xpath matches nothing answers elementExists false.
        assertFalse(grab(4, "\"type\":\"touch\",\"touchType\":\"tap\",\"action\":\"single\",\"selector\":{\"xpath\":\"//NoSuchView\"}")
                .get("elementExists").getAsBoolean());
    }

    @Test
    public void longDoubleSwipeAndScrollReachTheViewAndAreAnsweredOnce() {
        ExampleActivity activity = startConnected();
        View button = activity.findViewById(android.R.id.button1);
        List<Integer> actions = recordTouches(button);

        touchOnce(1, "\"touchType\":\"tap\",\"action\":\"double\"," + center(button), actions, false);
        // A double tap gives two down and up pairs, so four events and no moves.
        assertEquals(4, actions.size());
        touchOnce(2, "\"touchType\":\"swipe\",\"direction\":\"up\",\"distance\":30,\"duration\":200," + center(button), actions, true);
        touchOnce(3, "\"touchType\":\"scroll\",\"direction\":\"down\",\"distance\":30," + center(button), actions, true);

        actions.clear();
        // The long tap is not awaited, so the single tap with uid 5 arrives while it runs and is
        // refused.
        sendFrame("[\"dataGrabber\",{\"uid\":4,\"type\":\"touch\",\"touchType\":\"tap\",\"action\":\"long\"," + center(button) + "}]");
        assertEquals("internalError", grab(5, "\"type\":\"touch\",\"touchType\":\"tap\",\"action\":\"single\"," + center(button))
                .get("errorType").getAsString());
        awaitFrame("[\"dataGrabber\"", "\"uid\":4");
        // Only the long tap's down and up reached the button; the refused tap added no events.
        assertEquals(2, actions.size());
    }

    @Test
    public void debugTapShowsTouchHighlightFirst() {
        // Debug mode is turned on before the start.
        SuitestInstrumentalApplication.debug();
        ExampleActivity activity = startConnected();
        ViewGroup highlighters = overlay(activity).findViewById(R.id.highlighters);

        sendFrame("[\"dataGrabber\",{\"uid\":1,\"type\":\"touch\",\"touchType\":\"tap\",\"action\":\"single\",\"coordinates\":{\"x\":20,\"y\":30}}]");
        // The test waits for a second child, and index 1 is then read as this touch's highlight.
        pumpUntil("touch highlight", () -> highlighters.getChildCount() == 2);
        TextView coordinates = highlighters.getChildAt(1).findViewById(R.id.coordinates);
        // The highlight shows the coordinates as "20;30".
        assertTrue(coordinates.getText().toString().contains("20;30"));
        // The touch is still answered after the highlight appears.
        awaitFrame("[\"dataGrabber\"", "\"uid\":1");
    }
}
