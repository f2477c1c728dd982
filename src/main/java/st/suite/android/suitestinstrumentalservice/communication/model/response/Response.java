/*
 * Envelope sent over the socket that pairs a type string with any payload object.
 */
package st.suite.android.suitestinstrumentalservice.communication.model.response;

import st.suite.android.suitestinstrumentalservice.communication.SocketMessageHandler;

/**
 * Socket response class.
 */
public class Response {

    public String type;
    public Object message;

    public Response(final String type, final Object message) {
        this.type = type;
        this.message = message;
    }

    /**
     * Takes the wire name from the enum's socketType, so both constructors end with a plain string
     * in type.
     */
    public Response(final SocketMessageHandler.MessageType messageType, final Object message) {
        this.type = messageType.socketType;
        this.message = message;
    }
}
