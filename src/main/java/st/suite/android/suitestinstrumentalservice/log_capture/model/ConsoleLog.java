/*
 * Holds one log line and its severity, which Gson writes as a console message whose type is fixed
 * to CONSOLE.
 */
package st.suite.android.suitestinstrumentalservice.log_capture.model;

import com.google.gson.annotations.SerializedName;

import st.suite.android.suitestinstrumentalservice.communication.model.response.AdminCommandResponse;

/**
 * One device log line forwarded to the admin as a console message.
 */
public class ConsoleLog {
    public enum SubType {
        /**
         * Gson writes each sub-type by these names, so WARN goes out as "warn".
         */
        @SerializedName("error") ERROR,
        @SerializedName("warn") WARN,
        @SerializedName("info") INFO,
        @SerializedName("log") LOG
    }

    public final AdminCommandResponse.Type type = AdminCommandResponse.Type.CONSOLE;
    public SubType subType;
    public String val;

    public void setLine(String line) {
        this.val = line;
    }
}
