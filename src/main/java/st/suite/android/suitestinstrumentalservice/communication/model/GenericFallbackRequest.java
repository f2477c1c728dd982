package st.suite.android.suitestinstrumentalservice.communication.model;

/**
 * Minimal request shape that only carries the uid value.
 */
public class GenericFallbackRequest {
	public static final int UNSET = -1;
	/**
	 * Stays -1 when the parsed message carries no uid.
	 */
	public int uid = UNSET;

}
