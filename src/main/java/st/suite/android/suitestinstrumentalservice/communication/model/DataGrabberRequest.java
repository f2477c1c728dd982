/*
 * Gson model of a query or action on an element found by selector, such as an existence or
 * visibility check, reading properties, setting text, focusing or touching. The value field
 * carries the input.
 */
package st.suite.android.suitestinstrumentalservice.communication.model;

import com.google.gson.annotations.SerializedName;

public class DataGrabberRequest extends BasicRequest {
	public enum Type {
		@SerializedName("elementExists") ELEMENT_EXISTS,
		@SerializedName("elementVisible") ELEMENT_VISIBLE,
		@SerializedName("elementProps") ELEMENT_PROPS,
		@SerializedName("location") LOCATION,
		@SerializedName("cancelInterval") CANCEL_INTERVAL,
		@SerializedName("setText") SET_TEXT,
		@SerializedName("focusElement") FOCUS_ELEMENT,
		@SerializedName("touch") TOUCH
	}

	public int repeatInterval;
	public int cancelInterval;
	public Type type;
	public String value;
	public AdminCommand.Selectors selector;

	// Raw incoming message; not serialized
	public transient String originalMessage;
}
