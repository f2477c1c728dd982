/*
 * Saves the application context into the static holder as soon as the process creates its
 * Application.
 */
package st.suite.android.comm;

import android.app.Application;

import st.suite.android.comm.application.ApplicationContext;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationContext.context = getApplicationContext();
    }
}
