/*
 * Fixed fatal reply for a test query whose line type is not supported. Construction sets the
 * result to FATAL, the error to INVALID_INPUT and the code to LINE_TYPE_NOT_SUPPORTED, leaving
 * lineId and message.info for the caller.
 */
package st.suite.android.suitestinstrumentalservice.communication.model.response;

import com.google.gson.annotations.SerializedName;

public class TestQueryResponse extends BasicResponse {

    public Message message = new Message();
    public String lineId;

    public static class Message {

        public AdminCommandResponse.Info info;
        public Code code;

        public enum Code {

            /**
             * Gson writes this as the string lineTypeNotSupported instead of the constant name.
             */
            @SerializedName("lineTypeNotSupported") LINE_TYPE_NOT_SUPPORTED;
        }
    }

    public TestQueryResponse() {
        // the inherited errorType, since Gson allows one field per JSON name
        this.errorType = ErrorType.INVALID_INPUT;
        this.message.code = Message.Code.LINE_TYPE_NOT_SUPPORTED;
        this.result = Result.FATAL;
    }
}
