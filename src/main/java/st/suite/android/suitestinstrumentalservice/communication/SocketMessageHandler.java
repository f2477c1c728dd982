/*
 * Routes each incoming socket message to the code for its type, using one shared Gson and one
 * handler per area (device status, test summary, admin commands, data grabber), all built in the
 * constructor around the same application. Preview data and test queries are handled inline, and
 * service connection events turn on log monitoring and update the device status. Malformed JSON
 * and unknown types end in fatal, which recovers only the request uid from the raw message and
 * answers with a generic fatal response. Replies are sent through the application's socket, either
 * directly here or from inside the handlers.
 */
package st.suite.android.suitestinstrumentalservice.communication;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.suitestinstrumentalservice.communication.model.AdminCommand;
import st.suite.android.suitestinstrumentalservice.communication.model.GenericFallbackRequest;
import st.suite.android.suitestinstrumentalservice.communication.model.PreviewData;
import st.suite.android.suitestinstrumentalservice.communication.model.ReceivedSocketMessage;
import st.suite.android.suitestinstrumentalservice.communication.model.TestQuery;
import st.suite.android.suitestinstrumentalservice.communication.model.response.BasicResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.GenericFatalResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.Response;
import st.suite.android.suitestinstrumentalservice.communication.model.response.TestQueryResponse;
import st.suite.android.suitestinstrumentalservice.exceptions.InvalidSelectorsException;
import st.suite.android.suitestinstrumentalservice.log_capture.LogHandler;
import st.suite.android.suitestinstrumentalservice.util.Log;
import st.suite.android.suitestinstrumentalservice.view_util.AbstractPreviewLayer;

public class SocketMessageHandler {

    /**
     * One Gson instance is passed into every handler call, so all parsing here and in the handlers
     * uses the same configuration.
     */
    private final Gson gson;
    private final DeviceStatusHandler deviceStatusHandler;
    private final TestHandler testHandler;
    private final AdminCommandHandler adminCommandHandler;

    private final DataGrabberHandler dataGrabberHandler;
    private final SuitestInstrumentalApplication application;

    public SocketMessageHandler(final SuitestInstrumentalApplication application) {
        this.application = application;
        gson = new Gson();
        deviceStatusHandler = new DeviceStatusHandler(application);
        testHandler = new TestHandler(application);
        adminCommandHandler = new AdminCommandHandler(application);
        dataGrabberHandler = new DataGrabberHandler(application);
    }

    /**
     * socketType chooses the branch and socketMessage is the JSON body; nothing is returned,
     * because every outcome is a socket reply, a UI update or a log entry.
     */
    public void onMessageReceived(final String socketType, final String socketMessage) {
        // Any message containing "ping" anywhere in its text is left out of the debug log, so
        // keepalive traffic does not flood it; a null message is still logged.
        if ((socketMessage == null) || (!socketMessage.contains("ping"))) {
            Log.debug(LogHandler.FORBIDDEN_MESSAGE_PART_GOT + socketType + " - " + socketMessage);
        }

        final ReceivedSocketMessage message = new ReceivedSocketMessage(socketType);
        // A socket type that ReceivedSocketMessage could not map leaves type null, and fatal then
        // tries to answer using the uid in the body.
        if (message.type == null) {
            fatal(socketType, socketMessage, null, null, "message.type is null");
            return;
        }

        // Every recognised message except a test summary hides the summary, so a summary stays on
        // screen only until the next message of another kind arrives.
        if (message.type != MessageType.RECEIVE_TEST_SUMMARY) {
            application.hideSummary();
        }

        // Only the data grabber branch sets this, so only that handler gets the chance to answer a
        // JSON syntax error with its own reply; it is set before the call so that errors thrown
        // inside the handler are routed to it.
        AbstractRequestHandler exceptionHandler = null;
        try {
            switch (message.type) {
                case RECEIVE_DEVICE_STATUS:
                    deviceStatusHandler.onBEDeviceStatus(gson, socketMessage);
                    break;

                case RECEIVE_TEST_SUMMARY:
                    testHandler.onTestSummary(gson, socketMessage);
                    break;

                case RECEIVE_ADMIN_COMMAND:
                    adminCommandHandler.onAdminCommand(gson, socketMessage);
                    break;

                case RECEIVE_PREVIEW_DATA:
                    final PreviewData previewData = gson.fromJson(socketMessage, PreviewData.class);

                    // The preview log is shown even when val is absent; only the highlight depends
                    // on the selectors.
                    application.showPreviewLog(previewData.getBadge(), previewData.title, previewData.description);

                    if (previewData.val != null) {
                        String xPath = null;
                        try {
                            // On invalid selectors xPath stays null, and TextUtils.isEmpty treats
                            // null and "" alike, so in either case the highlight is skipped and
                            // only a debug line is written.
                            xPath = AbstractPreviewLayer.buildXPathFromSelectors(previewData.val);
                        } catch (InvalidSelectorsException e) {
                            Log.error("Invalid selectors in previewData.val", e);
                        }

                        if (TextUtils.isEmpty(xPath)) {
                            Log.debug("xPath is empty for preview data");
                        } else {
                            application.previewHighlight(xPath, previewData.getBadge());
                        }
                    }

                    break;

                case RECEIVE_DATA_GRABBER:
                    exceptionHandler = dataGrabberHandler;
                    dataGrabberHandler.onDataGrab(gson, socketMessage);
                    break;

                case RECEIVE_TEST_QUERY:
                    final TestQuery testQuery = gson.fromJson(socketMessage, TestQuery.class);
                    // Gson leaves an enum field null when it is missing or holds an unrecognised
                    // name; such a query is answered with an empty TestQueryResponse instead of a
                    // fatal error.
                    if (testQuery.type == null) {
                        Log.error("Unknown test query type: null");
                        application.sendToSocket(new Response(MessageType.RESPONSE_TEST_QUERY, new TestQueryResponse()));
                        return;
                    }

                    switch (testQuery.type) {
                        case CLEAR_APP_DATA:
                            // The current activity serves only as a Context for reaching
                            // ActivityManager; without an activity the FAIL reply below is sent.
                            final Context context = application.getCurrentActivity();
                            if (context != null) {
                                final ActivityManager activityManager =
                                        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                                if (activityManager != null) {
                                    // The SUCCESS reply is sent once the clear call reports
                                    // success. If the clear cannot be attempted or is refused,
                                    // FAIL is sent so the caller is never left waiting.
                                    if (activityManager.clearApplicationUserData()) {
                                        application.sendToSocket(
                                                new Response(MessageType.RESPONSE_TEST_QUERY, new BasicResponse(BasicResponse.Result.SUCCESS)));
                                        return;
                                    }
                                }
                            }
                            Log.debug("Cannot clear app data, current activity or activity manager is null, or the clear was refused.");
                            application.sendToSocket(
                                    new Response(MessageType.RESPONSE_TEST_QUERY, new BasicResponse(BasicResponse.Result.FAIL)));
                            break;

                        // Reached by any query type other than CLEAR_APP_DATA; the fatal reply
                        // goes out under the original socket type.
                        default:
                            Log.error("Unknown test query type: " + testQuery.type);
                            fatal(socketType, socketMessage, null, null, "message.testQuery.type not known");
                            return;
                    }
                    break;

                // There is no break: after log capture is switched on, control falls through to
                // the shared device status update with SERVICE_CONNECTED.
                case SERVICE_CONNECTED:
                    // automatically start monitoring logs
                    final AdminCommand adminCommand = new AdminCommand();
                    adminCommand.type = AdminCommand.Type.LOG;
                    adminCommand.kind = AdminCommand.Kind.ON;
                    adminCommandHandler.onAdminCommand(gson, gson.toJson(adminCommand));

                case SERVICE_CONNECTING:
                case SERVICE_OFFLINE:
                    deviceStatusHandler.onServiceDeviceStatus(message.type);
                    break;

                // Reached by constants with no case above, such as RESPONSE_TEST_QUERY or
                // SERVICE_GIMME_CURRENT_STATUS, if one arrives as an incoming type.
                default:
                    fatal(socketType, socketMessage, null, null, "message.type not known");
            }
        } catch (final JsonSyntaxException jsonSyntaxException) {
            fatal(socketType, socketMessage, jsonSyntaxException, exceptionHandler, jsonSyntaxException.getMessage());
        }
    }

    /**
     * Reads only the uid from the original message so the error can be addressed. If the message
     * is empty or not valid JSON, or has uid -1, the error is only logged and no response is sent.
     */
    private void fatal(final String socketType, final String socketMessage, @Nullable final Exception exception,
                       @Nullable final AbstractRequestHandler jsonSyntaxExceptionHandler, final String reason) {
        final GenericFallbackRequest fallbackRequest;
        try {
            fallbackRequest = gson.fromJson(socketMessage, GenericFallbackRequest.class);
        } catch (final JsonSyntaxException jsonSyntaxException) {
            Log.error("Fatal error - no uid to respond to.", jsonSyntaxException);
            return;
        }

        // The handler passed in answers first; if it reports true, it has already replied, and the
        // generic fatal response is not sent.
        if (fallbackRequest != null && fallbackRequest.uid != GenericFallbackRequest.UNSET) {
            Log.error("Fatal exception", exception);
            if (jsonSyntaxExceptionHandler != null && jsonSyntaxExceptionHandler.onExceptionResponded(gson, fallbackRequest.uid, exception)) {
                return;
            }
            // The reply carries the request's own socket type and uid, so the sender can match it;
            // reason is the text given by the caller or the parser message.
            application.sendToSocket(
                    new Response(socketType, new GenericFatalResponse(fallbackRequest.uid, reason)));
        } else {
            Log.error("Fatal exception - no uid to respond to.", exception);
        }
    }

    /**
     * Each constant carries the string used as the message type on the socket; RECEIVE_ values are
     * dispatched in onMessageReceived, the SERVICE_ values describe the connection state, and
     * RESPONSE_TEST_QUERY and RECEIVE_DATA_GRABBER also type outgoing replies.
     */
    public enum MessageType {
        RECEIVE_DEVICE_STATUS("deviceStatus"),

        RECEIVE_TEST_SUMMARY("testSummary"),

        RECEIVE_ADMIN_COMMAND("adminCommand"),

        RECEIVE_PREVIEW_DATA("previewData"),

        RECEIVE_DATA_GRABBER("dataGrabber"),

        RECEIVE_TEST_QUERY("testQuery"),

        RESPONSE_TEST_QUERY("testQueryResponse"),

        RESPONSE_ADMIN_COMMAND("passToAdmin"),

        SERVICE_GIMME_CURRENT_STATUS("SERVICE_GIMME_CURRENT_STATUS"),

        SERVICE_CONNECTED("SERVICE_CONNECTED"),

        SERVICE_CONNECTING("SERVICE_CONNECTING"),

        SERVICE_OFFLINE("SERVICE_OFFLINE");

        public final String socketType;

        MessageType(final String socketType) {
            this.socketType = socketType;
        }
    }

    /**
     * fatal treats a true result as "a reply for this uid has already been sent" and then sends no
     * generic fatal response.
     */
    public interface OnExceptionResponseHandler {

        boolean onExceptionResponded(final Gson gson, int uid, Exception exception);
    }
}
