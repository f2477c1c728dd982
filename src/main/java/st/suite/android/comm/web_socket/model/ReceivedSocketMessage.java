/*
 * Holder filled by ReceivedSocketMessagesDeserializer: the raw and matched message type, an object
 * payload both parsed and as JSON text, and a ping value.
 */
package st.suite.android.comm.web_socket.model;

import st.suite.android.comm.web_socket.WebSocketClient;

public class ReceivedSocketMessage {
  public WebSocketClient.MessageType type;
  public String stringType;
  public Data data;
  public String stringData;
  public String value;

  public static class Data {
    public boolean isRunningTest;
  }
}
