/*
 * Gson deserializer that turns a JSON array into a ReceivedSocketMessage. The first element is the
 * message type string, which is matched against each WebSocketClient.MessageType's socketType, and
 * later elements carry the payload. An object payload is stored both as its JSON text and as a
 * parsed Data. A non-object payload is kept in value only when the type matched RECEIVE_PING.
 */
package st.suite.android.comm.web_socket.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import st.suite.android.comm.web_socket.WebSocketClient;
import st.suite.android.comm.web_socket.model.ReceivedSocketMessage;

public class ReceivedSocketMessagesDeserializer implements JsonDeserializer<ReceivedSocketMessage> {

  @Override
  public ReceivedSocketMessage deserialize(JsonElement jsonElement, Type typeOfT,
                                           JsonDeserializationContext context) throws JsonParseException {

    ReceivedSocketMessage receivedSocketMessage = new ReceivedSocketMessage();
    int index = 0;

    // Gson's getAsJsonArray throws IllegalStateException when the input is not a JSON array, so
    // any other shape fails here.
    for (JsonElement element : jsonElement.getAsJsonArray()) {
      if (index++ == 0) {
        receivedSocketMessage.stringType = element.getAsString();

        // If no socketType matches, type stays null and the raw string remains only in stringType;
        // if several match, the last enum constant wins.
        for (WebSocketClient.MessageType messageType : WebSocketClient.MessageType.values()) {
          if (messageType.socketType.equals(element.getAsString())) {
            receivedSocketMessage.type = messageType;
          }
        }
      } else {
        // Each later object element overwrites the earlier data, so only the last object in the
        // array is kept.
        if (element.isJsonObject()) {
          receivedSocketMessage.stringData = element.toString();
          receivedSocketMessage.data = context.deserialize(element, ReceivedSocketMessage.Data.class);
        } else if (receivedSocketMessage.type != null) {
          switch (receivedSocketMessage.type) {
            case RECEIVE_PING:
              receivedSocketMessage.value = element.getAsString(); }
        }
      }
    }

    return receivedSocketMessage;
  }
}
