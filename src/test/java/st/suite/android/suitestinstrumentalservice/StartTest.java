package st.suite.android.suitestinstrumentalservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import st.suite.android.example.ExampleActivity;
import st.suite.android.example.ExampleApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class StartTest {

    @Test
    public void overlayOnResumedActivityShowsOfflineStatus() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // the overlay is added on resume, before the activity's own window
        TextView status = windows.get(0).findViewById(R.id.status_text);
        assertEquals(activity.getString(R.string.st_offline), status.getText().toString());
    }
}
