/*
 * Gson model of a command sent from the admin panel, with enum constants mapped to JSON strings by
 * their serialized names. The type picks the operation, while kind, x, y, val, coordinates and
 * selectors carry its parameters. Selectors can also turn an "x,y" text into a Point.
 */
package st.suite.android.suitestinstrumentalservice.communication.model;

import android.graphics.Point;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import st.suite.android.suitestinstrumentalservice.util.Log;

public class AdminCommand extends BasicRequest {
	public enum Type {
		@SerializedName("inspectShow") INSPECT_SHOW,
		@SerializedName("inspectMove") INSPECT_MOVE,
		@SerializedName("inspectHide") INSPECT_HIDE,
		@SerializedName("selectElement") SELECT_ELEMENT,
		@SerializedName("goUnder") GO_UNDER,
		@SerializedName("goUpper") GO_UPPER,
		@SerializedName("inspectLevel") INSPECT_LEVEL,
		@SerializedName("info") INFO,
		@SerializedName("record") RECORD,
		@SerializedName("elementFreeze") ELEMENT_FREEZE,
		@SerializedName("getStructure") GET_STRUCTURE,
		@SerializedName("getSuggestedElements") RECEIVE_ELEMENT_SUGGESTION,
		@SerializedName("hideSuggestedElements") RECEIVE_ELEMENT_SUGGESTION_HIDE,
		@SerializedName("log") LOG,

		/**
		 * Used for testing the connectivity; answered with 'pong'.
		 */
		@SerializedName("ping") PING
	}

	public enum Kind {
		@SerializedName("position") POSITION,
		@SerializedName("shrink") SHRINK,
		@SerializedName("grow") GROW,
		@SerializedName("on") ON,
		@SerializedName("off") OFF,
		@SerializedName("element") ELEMENT,
		@SerializedName("location") LOCATION,
		@SerializedName("video") VIDEO
	}

	public Type type;

	public Kind kind;
	public double x;
	public double y;
	public String val;

	public Coordinates coordinates;
	public Selectors selectors;

	public String _id;


	public static class Coordinates {
		public float x;
		public float y;
	}

	public static class Selectors {
		public String position;
		public String xpath;
		public String css;
		public String size;
		public String color;
		public boolean video;
		/**
		 * Defaults to 1 when the message omits it, because Gson keeps field initializers for a
		 * class with a no-argument constructor.
		 */
		public int ifMultipleFoundReturn = 1;
		public String attributes;
		public String text;

		/**
		 * Needs a non-null val. The text must split on commas into exactly two integers, and each
		 * part is trimmed, so " 10 , 20" gives Point(10, 20). Both "1,2,3" and "10," give null;
		 * the second fails because split drops the trailing empty part. A part that is not an
		 * integer is logged and also gives null.
		 */
		@Nullable
		public static Point parsePointValue(String val) {
			String[] positionParts = val.split(",");

			if (positionParts.length != 2) {
				return null;
			}

			Point point = null;
			try {
				point = new Point(Integer.parseInt(positionParts[0].trim()), Integer.parseInt(positionParts[1].trim()));
			} catch (NumberFormatException e) {
				Log.error("Could not parse " + val + " into point.", e);
			}
			return point;
		}
	}

}
