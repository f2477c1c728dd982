/*
 * Starts the example activity and reads the status text in the library's overlay. Under
 * ExampleApplication the status settles on offline. With the harness's setup the library sends a
 * register frame with the app id, remote id, platform and version, and the status turns to
 * connected. Calling init again on the running library must throw.
 */
package st.suite.android.suitestinstrumentalservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import st.suite.android.LibraryHarness;
import st.suite.android.example.ExampleActivity;
import st.suite.android.example.ExampleApplication;

public class StartTest extends LibraryHarness {

    @Test
    @Config(application = ExampleApplication.class)
    public void withoutConfigOverlayShowsOfflineStatus() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The pump gives the library 1.5 s to settle on a status before the text is read.
        pump(1500);
        TextView status = overlay(activity).findViewById(R.id.status_text);
        assertEquals(activity.getString(R.string.st_offline), status.getText().toString());
    }

    @Test
    public void startRegistersAndShowsConnectedStatus() {
        // Earlier frames are cleared so the register checked below is the one from this start.
        backend().frames.clear();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        TextView status = overlay(activity).findViewById(R.id.status_text);

        JsonObject register = payload(awaitFrame("[\"register\""));
        assertEquals(APP_ID, register.get("appId").getAsString());
        assertEquals(REMOTE_ID, register.get("remoteId").getAsString());
        assertEquals("android", register.get("platform").getAsString());
        assertEquals("1.0.0", register.get("version").getAsString());
        // The status changes asynchronously after registering, so the test pumps until it reads
        // connected instead of checking once.
        pumpUntil("connected status", () -> activity.getString(R.string.st_connected).equals(status.getText().toString()));

        // A second init on the same application throws RuntimeException once the library is
        // running.
        assertThrows(RuntimeException.class, () -> SuitestInstrumentalApplication.init(activity.getApplication()));
    }
}
