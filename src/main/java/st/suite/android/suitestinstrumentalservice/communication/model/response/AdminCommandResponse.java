/*
 * Builds the replies that carry view data to the admin panel. Info copies a view's geometry, text,
 * video, state and transform properties either from a live View or from an XML Element of the view
 * tree, and both sources fill the same fields. When a view or element is given, the constructors
 * fill info, name, _id, flag and selectors and then call init. init sets the count, result and uid
 * and swaps the name for the view id when one exists. The remaining constructors set at most
 * result, uid and type or val.
 */
package st.suite.android.suitestinstrumentalservice.communication.model.response;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.w3c.dom.Element;

import st.suite.android.suitestinstrumentalservice.communication.model.AdminCommand;
import st.suite.android.suitestinstrumentalservice.util.Log;
import st.suite.android.suitestinstrumentalservice.view_util.GenerateXmlViewTree;
import st.suite.android.suitestinstrumentalservice.view_util.SelectedViewCrawler;
import st.suite.android.suitestinstrumentalservice.view_util.Util;

/**
 * Data transferred from instrumental to admin panel.
 */
public class AdminCommandResponse extends BasicResponse {
	public static final int FLAG_VIDEO = 0x60;
	public static final int FLAG_ANY_OTHER = 0x20;

	public Type type;

	/**
	 * Fields are boxed so that each can be null when a value is missing, as the Element
	 * constructor leaves them for absent attributes.
	 */
	public static class Info {
		public Integer height;
		public Integer width;
		public Integer left;
		public Integer top;

		public Boolean isCompletelyDisplayed;
		public Boolean isVisible;

		@Nullable
		public String backgroundColor;
		@Nullable
		public String visibility;
		@Nullable
		public String color;
		@Nullable
		public String text;
		@Nullable
		public Float textSize;
		@Nullable
		public Float alpha;
		@Nullable
		public String id;
		@Nullable
		public Integer videoLength;
		@Nullable
		public Integer videoPos;
		@Nullable
		public String videoState;
		@Nullable
		public String videoUrl;
		@Nullable
		public String tag;
		@Nullable
		public String contentDescription;
		@Nullable
		public String hint;
		@Nullable
		public String packageName;
		@Nullable
		public String imageHash;
		@Nullable
		public Float scaleX;
		@Nullable
		public Float scaleY;
		@Nullable
		public Float translationX;
		@Nullable
		public Float translationY;
		@Nullable
		public Float pivotX;
		@Nullable
		public Float pivotY;
		@Nullable
		public Boolean isEnabled;
		@Nullable
		public Boolean hasFocus;
		@Nullable
		public Boolean isClickable;
		@Nullable
		public Boolean isChecked;
		@Nullable
		public Boolean isSelected;
		@Nullable
		public Boolean isFocusable;
		@Nullable
		public Boolean isTouchable;

		/**
		 * Reads everything from the live view. Position is getX and getY cast to int, which
		 * truncates toward zero, so 12.7 becomes 12. Text fields are filled only for a TextView,
		 * and the four video fields only when Util returns video info; otherwise they stay null.
		 */
		public Info(View view) {
			height = view.getHeight();
			width = view.getWidth();
			left = (int) view.getX();
			top = (int) view.getY();
			backgroundColor = Util.getBackgroundColorOfView(view);
			alpha = view.getAlpha();
			id = Util.getIdOfView(view);
			if (view instanceof TextView) {
				TextView textualView = (TextView) view;
				color = Util.getTextColorOfView(textualView);
				text = Util.getTextOfView(textualView);
				textSize = textualView.getTextSize();
			}

			Util.VideoInfo videoInfo = Util.getVideoInfoOfView(view);
			if (videoInfo != null) {
				videoLength = videoInfo.duration;
				videoPos = videoInfo.position;
				videoState = videoInfo.state.serializedName();
				videoUrl = videoInfo.url;
			}
			visibility = Util.getVisibilityOfView(view);

			isCompletelyDisplayed = Util.isViewCompletelyVisible(view);
			isEnabled = view.isEnabled();
			hasFocus = view.hasFocus();
			isClickable = view.isClickable();
			isChecked = Util.isViewChecked(view);
			isSelected = view.isSelected();
			isFocusable = view.isFocusable();
			isTouchable = Util.isViewTouchable(view);
			isVisible = Util.isViewVisible(view);

			tag = Util.getTagOfView(view);
			contentDescription = Util.getContentDescriptionOfView(view);
			hint = Util.getHintOfView(view);

			scaleX = view.getScaleX();
			scaleY = view.getScaleY();
			translationX = view.getTranslationX();
			translationY = view.getTranslationY();
			pivotX = view.getPivotX();
			pivotY = view.getPivotY();

			packageName = Util.getNodePackageName(view);

			imageHash = Util.getImageHash(view);
		}

		/**
		 * Rebuilds the same fields from an XML element's attributes, and absent or empty
		 * attributes become null. Text attributes are URL-decoded first. Numbers must parse, so a
		 * non-numeric height throws NumberFormatException.
		 */
		public Info(Element object) {
			height = stringToInteger(object, GenerateXmlViewTree.Attribute.HEIGHT.xml());
			width = stringToInteger(object, GenerateXmlViewTree.Attribute.WIDTH.xml());
			left = stringToInteger(object, GenerateXmlViewTree.Attribute.LEFT.xml());
			top = stringToInteger(object, GenerateXmlViewTree.Attribute.TOP.xml());

			backgroundColor = getAttributeEmptyToNull(object, GenerateXmlViewTree.Attribute.BACKGROUND_COLOR);
			color = getAttributeEmptyToNull(object, GenerateXmlViewTree.Attribute.COLOR);
			text = getAttributeEmptyToNull(object, GenerateXmlViewTree.Attribute.TEXT);
			textSize = stringToFloat(object, GenerateXmlViewTree.Attribute.TEXT_SIZE.xml());
			alpha = stringToFloat(object, GenerateXmlViewTree.Attribute.ALPHA.xml());
			id = getAttributeEmptyToNull(object, GenerateXmlViewTree.Attribute.ID);

			videoLength = stringToInteger(object, GenerateXmlViewTree.Attribute.VIDEO_DURATION.xml());
			videoPos = stringToInteger(object, GenerateXmlViewTree.Attribute.VIDEO_POSITION.xml());
			videoState = getAttributeEmptyToNull(object, GenerateXmlViewTree.Attribute.VIDEO_STATE);
			videoUrl = getAttributeEmptyToNull(object, GenerateXmlViewTree.Attribute.VIDEO_URL);
			visibility = getAttributeEmptyToNull(object, GenerateXmlViewTree.Attribute.VISIBILITY);

			isCompletelyDisplayed = stringToBoolean(object, GenerateXmlViewTree.Attribute.IS_COMPLETELY_DISPLAYED.xml());
			isEnabled = stringToBoolean(object, GenerateXmlViewTree.Attribute.IS_ENABLED.xml());
			hasFocus = stringToBoolean(object, GenerateXmlViewTree.Attribute.HAS_FOCUS.xml());
			isClickable = stringToBoolean(object, GenerateXmlViewTree.Attribute.IS_CLICKABLE.xml());
			isChecked = stringToBoolean(object, GenerateXmlViewTree.Attribute.IS_CHECKED.xml());
			isSelected = stringToBoolean(object, GenerateXmlViewTree.Attribute.IS_SELECTED.xml());
			isFocusable = stringToBoolean(object, GenerateXmlViewTree.Attribute.IS_FOCUSABLE.xml());
			isTouchable = stringToBoolean(object, GenerateXmlViewTree.Attribute.IS_TOUCHABLE.xml());
			isVisible = stringToBoolean(object, GenerateXmlViewTree.Attribute.IS_VISIBLE.xml());

			tag = getAttributeEmptyToNull(object, GenerateXmlViewTree.Attribute.TAG);
			contentDescription = getAttributeEmptyToNull(object, GenerateXmlViewTree.Attribute.CONTENT_DESCRIPTION);
			hint = getAttributeEmptyToNull(object, GenerateXmlViewTree.Attribute.HINT);

			scaleX = stringToFloat(object, GenerateXmlViewTree.Attribute.SCALE_X.xml());
			scaleY = stringToFloat(object, GenerateXmlViewTree.Attribute.SCALE_Y.xml());
			translationX = stringToFloat(object, GenerateXmlViewTree.Attribute.TRANSLATION_X.xml());
			translationY = stringToFloat(object, GenerateXmlViewTree.Attribute.TRANSLATION_Y.xml());
			pivotX = stringToFloat(object, GenerateXmlViewTree.Attribute.PIVOT_X.xml());
			pivotY = stringToFloat(object, GenerateXmlViewTree.Attribute.PIVOT_Y.xml());

			packageName = getAttributeEmptyToNull(object, GenerateXmlViewTree.Attribute.PACKAGE_NAME);

			imageHash = getAttributeEmptyToNull(object, GenerateXmlViewTree.Attribute.IMAGE_HASH);
		}

		@Nullable
		private String getAttributeEmptyToNull(Element object, GenerateXmlViewTree.Attribute attribute) {
			String value = object.getAttribute(attribute.xml());
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.error("Could not decode " + value, e);
			}

			return value.length() == 0 ? null : value;
		}

		@Nullable
		private Integer stringToInteger(Element object, String key) {
			String value = object.getAttribute(key);
			if (!TextUtils.isEmpty(value)) {
				return Integer.parseInt(value);
			} else {
				return null;
			}
		}

		@Nullable
		private Float stringToFloat(Element object, String key) {
			String value = object.getAttribute(key);
			if (!TextUtils.isEmpty(value)) {
				return Float.parseFloat(value);
			} else {
				return null;
			}
		}

		@Nullable
		private Boolean stringToBoolean(Element object, String key) {
			String value = object.getAttribute(key);
			if (!TextUtils.isEmpty(value)) {
				return Boolean.parseBoolean(value);
			} else {
				return null;
			}
		}
	}

	public enum Type {
		@SerializedName("structure") STRUCTURE,
		@SerializedName("elementNotFound") ELEMENT_NOT_FOUND,
		@SerializedName("console") CONSOLE,
		@SerializedName("pong") PONG
	}

	/**
	 * The Element constructor does not call this; it reads flag back from the element's attribute
	 * instead.
	 */
	public static int determineFlag(boolean isVideo) {
		return isVideo ? FLAG_VIDEO : FLAG_ANY_OTHER;
	}

	/**
	 * Shared tail of the constructors that receive a view or element. Call it only after info is
	 * set, since it reads info.id, and after name is set, because a non-empty id replaces it. For
	 * example, a node name with an id of "title" ends as "title", while a null or empty id keeps
	 * the node name.
	 */
	private void init(int uid, int elementCount) {
		this.elementCount = elementCount;
		result = Result.SUCCESS;
		this.uid = uid;
		if (!TextUtils.isEmpty(info.id)) {
			this.name = info.id;
		}
	}

	/**
	 * Null in the failure and value constructors and when no view was found.
	 */
	public Info info;
	public int elementCount;
	public String val;
	public String name;
	/**
	 * Stays 0 when the element carries no flag attribute, and in the failure and value
	 * constructors.
	 */
	public int flag;
	public AdminCommand.Selectors selectors;

	public String _id;

	/**
	 * Use in success scenario.
	 */
	public AdminCommandResponse(int uid, SelectedViewCrawler.SelectedView foundViewWrapper) {
		// Finding no view still counts as success: elementCount is 0 and info, name, _id and
		// selectors stay null.
		if (foundViewWrapper == null || foundViewWrapper.view == null) {
			this.elementCount = 0;
			result = Result.SUCCESS;
			this.uid = uid;
		} else {
			this.info = new Info(foundViewWrapper.view);
			this.name = Util.getNodeName(foundViewWrapper.view);
			this._id = Util.getUniqueViewId(foundViewWrapper.view);
			this.flag = determineFlag(Util.isVideo(foundViewWrapper.view));
			// The selectors sent back hold only the xPath of the found view; the other selector
			// fields keep their defaults.
			this.selectors = new AdminCommand.Selectors();
			this.selectors.xpath = foundViewWrapper.xPath;
			init(uid, 1);
		}
	}


	/**
	 * Works like the found-view branch above but takes the view and xPath directly, so view must
	 * be non-null.
	 */
	public AdminCommandResponse(int uid, View view, String xPath) {
		this.info = new Info(view);
		this.name = Util.getNodeName(view);
		this._id = Util.getUniqueViewId(view);
		this.flag = determineFlag(Util.isVideo(view));
		this.selectors = new AdminCommand.Selectors();
		this.selectors.xpath = xPath;
		init(uid, 1);
	}

	/**
	 * Builds a success from a serialized view-tree element. count becomes elementCount and name is
	 * the element's tag. selectors, which may be null, are passed through unchanged.
	 */
	public AdminCommandResponse(int uid, int count, Element object, @Nullable AdminCommand.Selectors selectors) {

		this.info = new Info(object);
		this.name = object.getTagName();
		this._id = object.getAttribute(GenerateXmlViewTree.Attribute._ID.xml());
		String flag = object.getAttribute(GenerateXmlViewTree.Attribute.FLAG.xml());
		// An empty flag attribute leaves flag at 0, and a non-numeric one makes Integer.parseInt
		// throw.
		if (!TextUtils.isEmpty(flag)) {
			this.flag = Integer.parseInt(flag);
		}
		this.selectors = selectors;
		init(uid, count);
	}

	/**
	 * Use in failure scenario.
	 */
	public AdminCommandResponse(int uid) {
		this.result = Result.FAIL;
		this.uid = uid;
	}

	/**
	 * A failure tagged with a type, for instance ELEMENT_NOT_FOUND.
	 */
	public AdminCommandResponse(int uid, Type type) {
		this.result = Result.FAIL;
		this.uid = uid;
		this.type = type;
	}

	/**
	 * A success carrying only a text value in val.
	 */
	public AdminCommandResponse(int uid, String val) {
		this.result = Result.SUCCESS;
		this.uid = uid;
		this.val = val;
	}

	public AdminCommandResponse() {
	}

	/**
	 * Takes both type and result from the caller, for instance type PONG when answering a ping.
	 */
	public AdminCommandResponse(int id, Type type, Result result) {
		this.result = result;
		this.uid = id;
		this.type = type;
	}
}
