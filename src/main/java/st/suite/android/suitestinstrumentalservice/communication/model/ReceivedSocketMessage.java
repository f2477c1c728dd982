/*
 * Wraps an incoming socket message's type, resolved from its raw string.
 */
package st.suite.android.suitestinstrumentalservice.communication.model;

import st.suite.android.suitestinstrumentalservice.communication.SocketMessageHandler;

public class ReceivedSocketMessage {
	public SocketMessageHandler.MessageType type;

	/**
	 * Compares rawType with every constant's socketType without stopping early, so the last match
	 * wins. A string that matches none leaves type null.
	 */
	public ReceivedSocketMessage(String rawType) {
		for (SocketMessageHandler.MessageType aType : SocketMessageHandler.MessageType.values()) {
			if (aType.socketType.equals(rawType)) {
				type = aType;
			}
		}
	}
}
