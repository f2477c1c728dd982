/*
 * Base for incoming requests, holding the uid that responses carry back to match them.
 */
package st.suite.android.suitestinstrumentalservice.communication.model;

public class BasicRequest {
	public int uid;
}
