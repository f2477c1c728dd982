/*
 * Reply object for data-grabbing commands, tagged with the request uid inherited from
 * BasicResponse. Each constructor fills the uid and at most one payload (a location string,
 * element properties, an existence flag or an error type), and the chained setters add the
 * visibility, set-text and focus flags afterwards. Fields that are left unset stay null.
 */
package st.suite.android.suitestinstrumentalservice.communication.model.response;

public class DataGrabberResponse extends BasicResponse {

    public Boolean elementVisible;
    public Boolean setText;
    Boolean focusElement;
    String location;
    AdminCommandResponse.Info elementProps;
    public Boolean elementExists;

    public DataGrabberResponse(
            final int uid) {

        this.uid = uid;
    }

    public DataGrabberResponse(
            final int uid,
            final String location) {

        this.uid = uid;
        this.location = location;
    }

    public DataGrabberResponse(
            final int uid,
            final AdminCommandResponse.Info elementProps) {

        this.uid = uid;
        this.elementProps = elementProps;
    }

    /**
     * The primitive flag is boxed into the Boolean field, so this form always stores true or false
     * and never null.
     */
    public DataGrabberResponse(
            final int uid,
            final boolean elementExists) {

        this.uid = uid;
        this.elementExists = elementExists;
    }

    public DataGrabberResponse(
            final int uid,
            final ErrorType errorType) {
        this.uid = uid;
        this.errorType = errorType;
    }

    /**
     * Each setter returns this, so calls chain, e.g. new
     * DataGrabberResponse(uid).setElementVisible(true).setFocusElement(false).
     */
    public DataGrabberResponse setElementVisible(final Boolean elementVisible) {
        this.elementVisible = elementVisible;
        return this;
    }

    public DataGrabberResponse setSetText(final Boolean setText) {
        this.setText = setText;
        return this;
    }

    public DataGrabberResponse setFocusElement(final Boolean focusElement) {
        this.focusElement = focusElement;
        return this;
    }
}
