/*
 * Dispatches admin commands that arrive on the socket as JSON. The message is parsed once into an
 * AdminCommand. A null type, or a null kind for INFO and LOG, gets a GenericFatalResponse carrying
 * the command uid. PING answers PONG, INFO with LOCATION answers the device location, and LOG
 * switches console log capture on or off. The two element suggestion types go to an
 * ElementSuggestionHandler built on first use. Commands that leave the switch by break are then
 * also passed to application.handleAdminCommand.
 */
package st.suite.android.suitestinstrumentalservice.communication;

import com.google.gson.Gson;

import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.suitestinstrumentalservice.communication.SocketMessageHandler.MessageType;
import st.suite.android.suitestinstrumentalservice.communication.helpers.LocationHelper;
import st.suite.android.suitestinstrumentalservice.communication.model.AdminCommand;
import st.suite.android.suitestinstrumentalservice.communication.model.response.AdminCommandResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.BasicResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.GenericFatalResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.Response;
import st.suite.android.suitestinstrumentalservice.log_capture.LogHandler;

class AdminCommandHandler extends AbstractRequestHandler {

    /**
     * Built on the first suggestion command and reused afterwards. It keeps the Gson passed with
     * that first command.
     */
    private ElementSuggestionHandler elementSuggestion;

    AdminCommandHandler(SuitestInstrumentalApplication application) {
        super(application);
    }

    void onAdminCommand(final Gson gson, final String message) {
        final AdminCommand adminCommand = gson.fromJson(message, AdminCommand.class);
        // Checked before the switch, because switching on a null enum throws a
        // NullPointerException.
        if (adminCommand.type == null) {
            application.sendToSocket(new Response(MessageType.RESPONSE_ADMIN_COMMAND,
                    new GenericFatalResponse(adminCommand.uid, "adminCommand.type is null")));
            return;
        }

        switch (adminCommand.type) {
            case PING:
                // Replies at once with a PONG success response. Unlike the other replies here, it
                // is built from the raw socketType and sent with an extra false argument.
                application.sendToSocket(
                        new Response(MessageType.RESPONSE_ADMIN_COMMAND.socketType,
                                new AdminCommandResponse(adminCommand.uid, AdminCommandResponse.Type.PONG, BasicResponse.Result.SUCCESS)),
                        false);
                break;
            case INFO:
                if (adminCommand.kind == null) {
                    application.sendToSocket(new Response(MessageType.RESPONSE_ADMIN_COMMAND,
                            new GenericFatalResponse(adminCommand.uid, "adminCommand.kind is for type: " + adminCommand.type)));
                    return;
                }
                switch (adminCommand.kind) {
                    case LOCATION:
                        // The response starts empty, and sendResponse fills in the uid and a
                        // SUCCESS result before sending.
                        AdminCommandResponse adminCommandResponse = new AdminCommandResponse();
                        adminCommandResponse.val = new LocationHelper(application).getActualValue();
                        sendResponse(gson, adminCommand, adminCommandResponse);
                        break;
                    // Any other kind sends nothing here and goes on to handleAdminCommand below.
                    default:
                        break;
                }
                break;
            case LOG:
                if (adminCommand.kind == null) {
                    application.sendToSocket(new Response(MessageType.RESPONSE_ADMIN_COMMAND,
                            new GenericFatalResponse(adminCommand.uid, "adminCommand.kind is null for type: " + adminCommand.type)));
                    return;
                }
                final LogHandler logHandler = application.getLogHandler();
                // An error recorded when the log handler started blocks every LOG kind, and its
                // message is returned in the fatal response.
                if (logHandler.getErrorOnStart() != null) {
                    application.sendToSocket(new Response(MessageType.RESPONSE_ADMIN_COMMAND,
                            new GenericFatalResponse(adminCommand.uid, "Exception while reading device log, reason: "
                                    + logHandler.getErrorOnStart().getMessage())));
                    return;
                }
                // Every branch returns, so LOG commands never reach handleAdminCommand. ON and OFF
                // send no reply from here.
                switch (adminCommand.kind) {
                    case ON:
                        logHandler.startConsoleLogs();
                        return;
                    case OFF:
                        logHandler.stopConsoleLogs();
                        return;
                    default:
                        application.sendToSocket(new Response(MessageType.RESPONSE_ADMIN_COMMAND,
                                new GenericFatalResponse(adminCommand.uid, "adminCommand.type '" + adminCommand.kind + "' is not allowed for type: "
                                        + adminCommand.type)));
                        return;
                }
            case RECEIVE_ELEMENT_SUGGESTION:
            case RECEIVE_ELEMENT_SUGGESTION_HIDE:
                // Both suggestion types share one handler, which parses the raw message again
                // itself.
                if (null == elementSuggestion) elementSuggestion = new ElementSuggestionHandler(application, gson);
                elementSuggestion.handle(adminCommand.type, message);
                break;
            default:
                break;
        }
        // Reached after PING, INFO with a kind, the suggestion types and unknown types. A false
        // result is reported as a fatal response with the same uid.
        if (!application.handleAdminCommand(adminCommand, gson)) {
            application.sendToSocket(new Response(MessageType.RESPONSE_ADMIN_COMMAND,
                    new GenericFatalResponse(adminCommand.uid, "application.handleAdminCommand is false")));
        }
    }

    /**
     * Copies the request uid into the reply, marks it SUCCESS and sends it as an admin command
     * response.
     */
    private void sendResponse(final Gson gson, final AdminCommand adminCommand, final AdminCommandResponse adminCommandResponse) {
        adminCommandResponse.uid = adminCommand.uid;
        adminCommandResponse.result = BasicResponse.Result.SUCCESS;
        application.sendToSocket(new Response(MessageType.RESPONSE_ADMIN_COMMAND, adminCommandResponse));
    }

}
