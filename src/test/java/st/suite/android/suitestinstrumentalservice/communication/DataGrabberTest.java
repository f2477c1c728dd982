/*
 * Sends dataGrabber requests to the started example app and checks each answer by its uid.
 * Elements are queried for existence, visibility, props and location by text or xpath selectors.
 * setText and focusElement act on views addressed by xpaths from xpathOf. A repeatInterval request
 * repeats until a cancelInterval names its uid, and its repeated runs stay on the main thread.
 */
package st.suite.android.suitestinstrumentalservice.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import st.suite.android.LibraryHarness;
import st.suite.android.example.ExampleActivity;

/**
 * dataGrabber requests answered by the started example app (job 12).
 */
public class DataGrabberTest extends LibraryHarness {

    @Test
    public void elementQueriesAnswerExistenceVisibilityPropsAndLocation() {
        ExampleActivity activity = startConnected();
        // Hiding the "Hello" text leaves it existing but not visible, which the fourth query
        // relies on.
        activity.findViewById(android.R.id.text1).setVisibility(View.INVISIBLE);

        assertTrue(grab(1, "\"type\":\"elementExists\",\"selector\":{\"text\":\"Press\"}").get("elementExists").getAsBoolean());
        assertFalse(grab(2, "\"type\":\"elementExists\",\"selector\":{\"text\":\"Nope\"}").get("elementExists").getAsBoolean());
        assertTrue(grab(3, "\"type\":\"elementVisible\",\"selector\":{\"text\":\"Press\"}").get("elementVisible").getAsBoolean());
        assertFalse(grab(4, "\"type\":\"elementVisible\",\"selector\":{\"text\":\"Hello\"}").get("elementVisible").getAsBoolean());
        JsonObject props = grab(5, "\"type\":\"elementProps\",\"selector\":{\"text\":\"Press\"}").getAsJsonObject("elementProps");
        assertEquals("Press", props.get("text").getAsString());
        // The width in props equals the button's laid-out width.
        assertEquals(activity.findViewById(android.R.id.button1).getWidth(), props.get("width").getAsInt());
        // The location is the class name of the activity in front.
        assertEquals(ExampleActivity.class.getName(), grab(6, "\"type\":\"location\"").get("location").getAsString());

        // An xpath holding an escaped double-quoted literal that matches no view answers false
        // rather than an error.
        assertFalse(grab(9, "\"type\":\"elementExists\",\"selector\":{\"xpath\":\"//Button[@text=\\\"Press-on\\\"]\"}").get("elementExists").getAsBoolean());

        // An empty selector answers syntaxError, and an unknown request type answers
        // lineTypeNotSupported.
        assertEquals("syntaxError", grab(7, "\"type\":\"elementExists\",\"selector\":{}").get("errorType").getAsString());
        assertEquals("lineTypeNotSupported", grab(8, "\"type\":\"noSuchType\"").get("errorType").getAsString());
    }

    @Test
    public void setTextAndFocusActOnTheView() {
        ExampleActivity activity = startConnected();
        EditText edit = activity.findViewById(android.R.id.edit);
        View button = activity.findViewById(android.R.id.button1);
        // Uids 1 and 2 go to xpathOf, so the requests below start at 3 and their answers cannot be
        // mixed up.
        String editXPath = xpathOf(edit, 1);
        String buttonXPath = xpathOf(button, 2);

        JsonObject set = grab(3, "\"type\":\"setText\",\"value\":\"typed\",\"selector\":{\"xpath\":" + quote(editXPath) + "}");
        assertTrue(set.get("setText").getAsBoolean());
        assertEquals("typed", edit.getText().toString());
        // setText on a Button answers elementNotSupported instead of changing it.
        assertEquals("elementNotSupported", grab(4, "\"type\":\"setText\",\"value\":\"x\",\"selector\":{\"xpath\":"
                + quote(buttonXPath) + "}").get("errorType").getAsString());

        assertTrue(grab(5, "\"type\":\"focusElement\",\"selector\":{\"xpath\":" + quote(buttonXPath) + "}").get("focusElement").getAsBoolean());
        // focusElement must actually give the button focus, not only answer true.
        assertTrue(button.isFocused());
    }

    @Test
    public void repeatIntervalRepeatsUntilCancelled() {
        ExampleActivity activity = startConnected();
        sendFrame("[\"dataGrabber\",{\"uid\":9,\"type\":\"elementExists\",\"selector\":{\"text\":\"Press\"},\"repeatInterval\":100}]");
        // Three answers with uid 9 show the request repeating at 100 ms.
        for (int i = 0; i < 3; i++) {
            awaitFrame("[\"dataGrabber\"", "\"uid\":9");
        }
        sendFrame("[\"dataGrabber\",{\"uid\":10,\"type\":\"cancelInterval\",\"cancelInterval\":9}]");
        // The 300 ms lets the cancel take effect and any answer in flight arrive before clearing.
        // A 500 ms window at a 100 ms interval would then hold about five answers if the repeat
        // were still running.
        pump(300);
        backend().frames.clear();
        pump(500);
        for (String frame : backend().frames) {
            assertFalse(frame, frame.contains("\"uid\":9"));
        }

        // repeated runs change the view on the main thread, as the first one does
        EditText edit = activity.findViewById(android.R.id.edit);
        List<Thread> threads = new ArrayList<>();
        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            // Records the thread of every text change made by the repeated setText.
            public void onTextChanged(CharSequence s, int start, int before, int count) { threads.add(Thread.currentThread()); }
            public void afterTextChanged(Editable s) { }
        });
        String editXPath = xpathOf(edit, 11);
        sendFrame("[\"dataGrabber\",{\"uid\":12,\"type\":\"setText\",\"value\":\"again\",\"selector\":{\"xpath\":"
                + quote(editXPath) + "},\"repeatInterval\":100}]");
        for (int i = 0; i < 3; i++) {
            assertTrue(payload(awaitFrame("[\"dataGrabber\"", "\"uid\":12")).get("setText").getAsBoolean());
        }
        sendFrame("[\"dataGrabber\",{\"uid\":13,\"type\":\"cancelInterval\",\"cancelInterval\":12}]");
        pump(300);
        // Every recorded change ran on the main looper's thread; comparing with a same-sized list
        // of that thread checks them all at once.
        assertEquals(Collections.nCopies(threads.size(), Looper.getMainLooper().getThread()), threads);
    }
}
