package st.suite.android.example;

import st.suite.android.comm.MainApplication;
import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;

/**
 * The host app of the example: starts the instrumentation library as an app would.
 */
public class ExampleApplication extends MainApplication {
    @Override
    public void onCreate() {
        // MainApplication's own onCreate completes before the library starts.
        super.onCreate();
        SuitestInstrumentalApplication.init(this);
    }
}
