/*
 * Base for the socket request handlers: it holds the shared application, through which replies are
 * sent, and by default declines exceptions by returning false from onExceptionResponded.
 */
package st.suite.android.suitestinstrumentalservice.communication;

import com.google.gson.Gson;

import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;

abstract class AbstractRequestHandler implements SocketMessageHandler.OnExceptionResponseHandler {

    final SuitestInstrumentalApplication application;

    AbstractRequestHandler(SuitestInstrumentalApplication application) {
        this.application = application;
    }

    @Override
    public boolean onExceptionResponded(final Gson gson, final int uid, final Exception e) {
        return false;
    }

}
