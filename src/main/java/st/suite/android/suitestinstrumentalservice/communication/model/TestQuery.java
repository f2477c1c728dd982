/*
 * Gson model of a test-time query whose only type asks to clear the app's data.
 */
package st.suite.android.suitestinstrumentalservice.communication.model;

import com.google.gson.annotations.SerializedName;

public class TestQuery {
	public enum Type {
		@SerializedName("clearAppData") CLEAR_APP_DATA,
	}

	public Type type;
}
