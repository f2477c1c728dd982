package st.suite.android.comm.application;

import android.annotation.SuppressLint;
import android.content.Context;

public class ApplicationContext {
    /**
     * Holds the application context, not an activity, so keeping it static does not pin a screen.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;
}
