/*
 * Gson model of a touch gesture aimed by selector or coordinates. touchType picks tap, swipe or
 * scroll and action picks the tap style, while direction, distance and duration shape the
 * movement.
 */
package st.suite.android.suitestinstrumentalservice.communication.model;

import com.google.gson.annotations.SerializedName;

public class TouchRequest extends BasicRequest {
	public enum Type {
		@SerializedName("tap") TAP,
		@SerializedName("swipe") SWIPE,
		@SerializedName("scroll") SCROLL,
	}

	public enum Action {
		@SerializedName("single") SINGLE,
		@SerializedName("long") LONG,
		@SerializedName("double") DOUBLE
	}

	public enum Direction {
		@SerializedName("right") LEFT,
		@SerializedName("left") RIGHT,
		@SerializedName("down") UP,
		@SerializedName("up") DOWN
	}

	public AdminCommand.Selectors selector;

	public AdminCommand.Coordinates coordinates;
	@SerializedName("touchType")
	public Type type;
	public Action action;
	public Direction direction;
	public double distance;
	public double duration;
}
