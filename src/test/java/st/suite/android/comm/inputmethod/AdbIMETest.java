/*
 * Tests that the AdbIME input-method service types text from a SUITEST_ADB_INPUT_TEXT broadcast
 * into the connection bound to it, percent-decoding the msg extra as UTF-8, and that it stops once
 * the service is destroyed. An EditText supplies the connection, which is bound through the
 * service's InputMethod interface.
 */
package st.suite.android.comm.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import st.suite.android.comm.MainApplication;
import st.suite.android.comm.application.ApplicationContext;

@RunWith(RobolectricTestRunner.class)
public class AdbIMETest {

    /**
     * The broadcast is delivered on the main looper, so idling it runs the receiver before the
     * caller asserts.
     */
    private static void broadcastText(Application app, String msg) {
        app.sendBroadcast(new Intent("SUITEST_ADB_INPUT_TEXT").putExtra("msg", msg));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastTextIsTypedIntoFocusedFieldUntilServiceIsDestroyed() {
        Application app = RuntimeEnvironment.getApplication();
        // Precondition: the test app is a MainApplication and ApplicationContext.context already
        // holds it.
        assertTrue(app instanceof MainApplication);
        assertSame(app, ApplicationContext.context);

        EditText field = new EditText(app);
        InputConnection connection = field.onCreateInputConnection(new EditorInfo());
        ServiceController<AdbIME> controller = Robolectric.buildService(AdbIME.class).create();
        InputMethod inputMethod = (InputMethod) controller.get().onCreateInputMethodInterface();
        // Binding this field's connection is what lets the service commit text into the field; the
        // uid and pid are this process's own.
        inputMethod.bindInput(new InputBinding(connection, null, Process.myUid(), Process.myPid()));

        broadcastText(app, "Hello%20world");
        // "%C3%A9" decodes as UTF-8 to "é", and each broadcast appends with no separator, so the
        // field reads "Hello worldcafé".
        broadcastText(app, "caf%C3%A9");
        assertEquals("Hello worldcafé", field.getText().toString());

        controller.destroy();
        // After destroy, a new broadcast must leave the text unchanged.
        broadcastText(app, "more");
        assertEquals("Hello worldcafé", field.getText().toString());
    }
}
