/*
 * Stand-alone fatal reply that does not extend BasicResponse; its result is fixed to FATAL for any
 * uid, and reason stays null when only the uid is given.
 */
package st.suite.android.suitestinstrumentalservice.communication.model.response;

public class GenericFatalResponse {

    public String reason;
    public final BasicResponse.Result result = BasicResponse.Result.FATAL;
    public final int uid;

    public GenericFatalResponse(final int uid) {
        this.uid = uid;
    }

    public GenericFatalResponse(final int uid, final String reason) {
        this.uid = uid;
        this.reason = reason;
    }
}
