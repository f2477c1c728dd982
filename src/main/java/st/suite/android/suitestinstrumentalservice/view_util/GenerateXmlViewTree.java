/*
 * Serializes the view hierarchy into an XML-like string, one element per crawled node, by
 * appending to a single shared StringBuilder as the inherited crawler reports nodes. Each
 * onNewChild overload writes an opening tag with its attributes, and each onNewChildEnd writes the
 * matching closing tag. Elements therefore nest only when the crawler calls the end callback after
 * a node's descendants. Android views get a full attribute set, while structure items get only a
 * node name and _ID. Every value passes through the typed addAttribute overloads into one String
 * writer that URL-encodes it, and run() must precede getResult(), which otherwise returns an empty
 * string.
 */
package st.suite.android.suitestinstrumentalservice.view_util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import st.suite.android.suitestinstrumentalservice.SuitestActivityHandler;
import st.suite.android.suitestinstrumentalservice.communication.model.response.AdminCommandResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.AdminCommandStructureResponse;
import st.suite.android.suitestinstrumentalservice.util.ColorParser;
import st.suite.android.suitestinstrumentalservice.util.Log;

public class GenerateXmlViewTree extends AbstractViewCrawler<String, GenerateXmlViewTree> {
    /**
     * These are the attribute names as they appear in the output; xml() returns the literal
     * written before "=", not the constant's name.
     */
    public enum Attribute {
        TEXT("text"),
        COLOR("color"),
        BACKGROUND_COLOR("backgroundColor"),
        ABS_LEFT("ABS_LEFT"),
        ABS_TOP("ABS_TOP"),
        ABS_PARENT_SCALE_X("ABS_PARENT_SCALE_X"),
        ABS_PARENT_SCALE_Y("ABS_PARENT_SCALE_Y"),
        LEFT("left"),
        TOP("top"),
        WIDTH("width"),
        HEIGHT("height"),
        FLAG("FLAG"),
        _ID("_ID"),
        ALPHA("alpha"),
        ID("id"),
        VIDEO_DURATION("videoLength"),
        VIDEO_POSITION("videoPos"),
        VIDEO_STATE("videoState"),
        VIDEO_URL("videoUrl"),
        TAG("tag"),
        CONTENT_DESCRIPTION("contentDescription"),
        HINT("hint"),
        VISIBILITY("visibility"),

        IS_COMPLETELY_DISPLAYED("isCompletelyDisplayed"),
        IS_ENABLED("isEnabled"),
        HAS_FOCUS("hasFocus"),
        IS_CLICKABLE("isClickable"),
        IS_CHECKED("isChecked"),
        IS_SELECTED("isSelected"),
        IS_FOCUSABLE("isFocusable"),
        IS_TOUCHABLE("isTouchable"),
        IS_VISIBLE("isVisible"),
        TEXT_SIZE("textSize"),

        SCALE_X("scaleX"),
        SCALE_Y("scaleY"),
        TRANSLATION_X("translationX"),
        TRANSLATION_Y("translationY"),
        PIVOT_X("pivotX"),
        PIVOT_Y("pivotY"),
        PACKAGE_NAME("packageName"),
        IMAGE_HASH("imageHash"),
        ;

        private String name;

        Attribute(String name) {
            this.name = name;
        }

        public String xml() {
            return this.name;
        }
    }

    /**
     * Holds the whole document across all callbacks; it is never cleared, so a second run()
     * appends a second tree after the first.
     */
    private final StringBuilder result;

    public GenerateXmlViewTree(@Nullable SuitestActivityHandler.LatestView latestView) {
        super(latestView, false);
        this.result = new StringBuilder();
    }

    @Override
    public GenerateXmlViewTree run() {
        crawlViewTree();
        return this;
    }

    @Override
    @NonNull
    protected CrawlResponseItem onNewChild(AdminCommandStructureResponse.StructureItem child,
                                           @Nullable String xPath,
                                           AbsValues absValues,
                                           @Nullable CrawlResponseItem parentResponse) {
        // Structure items get only the tag name and _ID, with no geometry or state attributes.
        result.append("<").append(child.nodeName);

        addAttribute(Attribute._ID, child._id);

        result.append(">");

        return new CrawlResponseItem(false);
    }

    @Override
    @NonNull
    protected CrawlResponseItem onNewChild(View child,
                                           String xPath,
                                           AbsValues absValues,
                                           @Nullable CrawlResponseItem parentResponse) {
        // The opening tag stays open until the closing ">" near the end, so every addAttribute
        // call in this method must come before that append.
        result.append("<").append(Util.getNodeName(child));

        // Text, text color and text size are emitted only for TextView and its subclasses.
        if (child instanceof TextView) {
            TextView textView = (TextView) child;
            addAttribute(Attribute.TEXT, Util.getTextOfView(textView));
            addAttribute(Attribute.COLOR, Util.getTextColorOfView(textView));

            String textSize;
            if (!TextUtils.isEmpty(textSize = String.valueOf(textView.getTextSize()))) {
                addAttribute(Attribute.TEXT_SIZE, textSize);
            }
        }

        // Absolute position and parent scale come from the AbsValues passed in by the crawler,
        // while LEFT and TOP below are the view's own getLeft and getTop.
        addAttribute(Attribute.ABS_LEFT, absValues.left);
        addAttribute(Attribute.ABS_TOP, absValues.top);
        addAttribute(Attribute.ABS_PARENT_SCALE_X, absValues.parentScaleX);
        addAttribute(Attribute.ABS_PARENT_SCALE_Y, absValues.parentScaleY);

        addAttribute(Attribute.LEFT, child.getLeft());
        addAttribute(Attribute.TOP, child.getTop());
        addAttribute(Attribute.WIDTH, child.getWidth());
        addAttribute(Attribute.HEIGHT, child.getHeight());

        addAttribute(Attribute.ALPHA, child.getAlpha());

        // The identity hash tells View instances apart within the running process and is unrelated
        // to the resource id written under ID.
        addAttribute(Attribute._ID, System.identityHashCode(child));

        addAttribute(Attribute.FLAG, AdminCommandResponse.determineFlag(Util.isVideo(child)));

        // Only a plain ColorDrawable background yields backgroundColor; any other drawable type,
        // or a null background, leaves the attribute out.
        Drawable background = child.getBackground();
        if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background;
            addAttribute(Attribute.BACKGROUND_COLOR, ColorParser.colorIntToRGBString(colorDrawable.getColor()));
        }

        addAttribute(Attribute.ID, Util.getIdOfView(child));

        Util.VideoInfo videoInfo;
        // Video attributes appear only when Util returns video info. Duration, position and URL
        // are each skipped when null, while the state is always written for a video.
        if ((videoInfo = Util.getVideoInfoOfView(child)) != null) {
            if (videoInfo.duration != null) {
                addAttribute(Attribute.VIDEO_DURATION, videoInfo.duration.intValue());
            }
            if (videoInfo.position != null) {
                addAttribute(Attribute.VIDEO_POSITION, videoInfo.position.intValue());
            }
            addAttribute(Attribute.VIDEO_STATE, videoInfo.state.serializedName());

            if (videoInfo.url != null) {
                addAttribute(Attribute.VIDEO_URL, videoInfo.url);
            }
        }

        addAttribute(Attribute.VISIBILITY, Util.getVisibilityOfView(child));

        addAttribute(Attribute.IS_COMPLETELY_DISPLAYED, Util.isViewCompletelyVisible(child));
        addAttribute(Attribute.IS_ENABLED, child.isEnabled());
        addAttribute(Attribute.HAS_FOCUS, child.hasFocus());
        addAttribute(Attribute.IS_CLICKABLE, child.isClickable());
        addAttribute(Attribute.IS_CHECKED, Util.isViewChecked(child));
        addAttribute(Attribute.IS_SELECTED, child.isSelected());
        addAttribute(Attribute.IS_FOCUSABLE, child.isFocusable());
        addAttribute(Attribute.IS_TOUCHABLE, Util.isViewTouchable(child));
        addAttribute(Attribute.IS_VISIBLE, Util.isViewVisible(child));

        addAttribute(Attribute.TAG, Util.getTagOfView(child));
        addAttribute(Attribute.CONTENT_DESCRIPTION, Util.getContentDescriptionOfView(child));
        addAttribute(Attribute.HINT, Util.getHintOfView(child));

        addAttribute(Attribute.SCALE_X, child.getScaleX());
        addAttribute(Attribute.SCALE_Y, child.getScaleY());
        addAttribute(Attribute.TRANSLATION_X, child.getTranslationX());
        addAttribute(Attribute.TRANSLATION_Y, child.getTranslationY());
        addAttribute(Attribute.PIVOT_X, child.getPivotX());
        addAttribute(Attribute.PIVOT_Y, child.getPivotY());

        addAttribute(Attribute.PACKAGE_NAME, Util.getNodePackageName(child));
        addAttribute(Attribute.IMAGE_HASH, Util.getImageHash(child));

        result.append(">");
        return new CrawlResponseItem(false);
    }

    /**
     * Booleans are written as "true" or "false".
     */
    private void addAttribute(Attribute attribute, boolean value) {
        addAttribute(attribute, String.valueOf(value));
    }

    private void addAttribute(Attribute attribute, int value) {
        addAttribute(attribute, String.valueOf(value));
    }

    /**
     * Whole floats drop the fraction: 12.0f becomes "12", while 12.5f stays "12.5". NaN fails the
     * equality check because (long) NaN is 0, so it is written as "NaN".
     */
    private void addAttribute(Attribute attribute, float value) {
        if (value == (long) value) {
            addAttribute(attribute, String.valueOf((long) value));
        } else
            addAttribute(attribute, String.valueOf(value));
    }

    /**
     * A null value omits the attribute entirely instead of writing an empty one.
     */
    private void addAttribute(Attribute attribute, String value) {
        if (value == null)
            return;
        result
                .append(" ")
                .append(attribute.xml())
                .append("=\"");
        // URLEncoder form encoding keeps quotes, angle brackets and ampersands out of the raw
        // output, so a value cannot break the markup; for example, the text a "b" is written as
        // a+%22b%22. If UTF-8 were unavailable, the raw value would be written unescaped and the
        // error logged.
        try {
            result.append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            result.append(value);
            Log.error("Could not encode xml value " + value, e);
        }
        result.append("\"");
    }

    @Override
    protected void onNewChildEnd(View child) {
        // The node name is computed again through Util.getNodeName, so the closing tag matches the
        // opening one only if that call returns the same name for the same view.
        result.append("</").append(Util.getNodeName(child)).append(">");
    }

    @Override
    protected void onNewChildEnd(AdminCommandStructureResponse.StructureItem child) {
        result.append("</").append(child.nodeName).append(">");
    }

    @Override
    public String getResult() {
        return result.toString();
    }
}
