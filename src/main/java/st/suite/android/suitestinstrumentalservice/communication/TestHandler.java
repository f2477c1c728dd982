/*
 * Parses a test summary message and shows its badge as the preview result on the application.
 */
package st.suite.android.suitestinstrumentalservice.communication;

import com.google.gson.Gson;

import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.suitestinstrumentalservice.communication.model.TestSummary;

class TestHandler extends AbstractRequestHandler {

    TestHandler(final SuitestInstrumentalApplication application) {
        super(application);
    }

    /**
     * A JSON syntax error thrown here reaches SocketMessageHandler, which answers through fatal.
     */
    void onTestSummary(final Gson gson, final String socketMessage) {
        final TestSummary testSummary = gson.fromJson(socketMessage, TestSummary.class);

        application.showPreviewResult(testSummary.getBadge());
    }
}
