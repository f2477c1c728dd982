package st.suite.android.suitestinstrumentalservice.view_util;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewParent;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import st.suite.android.suitestinstrumentalservice.util.ColorParser;
import st.suite.android.suitestinstrumentalservice.util.Crypto;
import st.suite.android.suitestinstrumentalservice.util.Log;
import st.suite.android.suitestinstrumentalservice.util.ReflectionHelper;
import st.suite.android.suitestinstrumentalservice.view.SuitestVideoController;

/**
 * Util methods for working with views.
 */
public class Util {

    public enum ViewVisibility {
        VISIBLE,
        INVISIBLE,
        COLLAPSED,
    }

    /**
     * Trying to find visible text of view.
     *
     * @param view View to find text.
     * @return Text of view.
     */
    //TODO analyze other ways of representing text of view.
    @Nullable
    public static String getTextOfView(TextView view) {
        CharSequence text = view.getText();
        return text == null ? null : text.toString();
    }

    /**
     * Collect background color of view.
     *
     * @param view View to get background color.
     * @return Color of background of view, or null if background is not a plain color.
     * TODO support drawables and bitmaps.
     */
    public static String getBackgroundColorOfView(View view) {
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            int colorInt = ((ColorDrawable) background).getColor();
            return ColorParser.colorIntToRGBString(colorInt);
        } else {
            return null;
        }
    }

    public static String getTextColorOfView(TextView view) {
        int colorInt = view.getCurrentTextColor();
        return ColorParser.colorIntToRGBString(colorInt);
    }

    /**
     * Get node name (info about type of view) from full class name.
     *
     * @param view View for which we need node name without package prefix.
     * @return Get node name info.
     */
    public static String getNodeName(View view) {
        return getNodeName(view.getClass().getName());
    }

    /**
     * Get node name (info about type of view) from full class name.
     *
     * @param className Full name of view class with package.
     * @return Node name.
     */
    public static String getNodeName(String className) {
        // Removes a "$" followed by any digits, so "a.b.Outer$2" becomes "a.b.Outer". Named inner
        // classes such as "Outer$Inner" become "OuterInner", because the digit run may be empty.
        className = className.replaceAll("\\$[0-9]*", "");    //Anonymous classes are presented in java like ClassName$2
        String[] fullPackageArr = className.split("\\.");
        // Takes the segment after the last dot. A name with no dot comes back whole.
        return fullPackageArr[fullPackageArr.length - 1];
    }

    /**
     * Get full package of view class.
     *
     * @param view View to get package.
     * @return Package of view class.
     */
    public static String getNodePackageName(View view) {
        return getNodePackageName(view.getClass().getName());
    }

    /**
     * Get full package from class name with package (ViewClass.class.getName()).
     *
     * @param classNameWithPackage Full class name with package: ViewClass.class.getName().
     * @return Full package from class name with package.
     */
    public static String getNodePackageName(String classNameWithPackage) {
        classNameWithPackage = classNameWithPackage.replaceAll("\\$[0-9]*", "");    //Anonymous classes are presented in java like ClassName$2
        // Strips the last ".Name" segment, so "a.b.Outer" gives "a.b".
        return classNameWithPackage.replaceFirst("\\.[a-zA-Z0-9_]*$", "");
    }

    public static String getImageHash(View view) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            BitmapDrawable bitmapDrawable = null;
            if (imageView.getDrawable() instanceof BitmapDrawable) {
                bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
            } else if (imageView.getDrawable() instanceof LayerDrawable) {
                // Only the bottom layer is looked at. Other layers, and a bottom layer that is not
                // a bitmap, fall through to the drawing-cache path.
                Drawable drawable = ((LayerDrawable) imageView.getDrawable()).getDrawable(0);
                if (drawable instanceof BitmapDrawable) {
                    bitmapDrawable = (BitmapDrawable) drawable;
                }
            }

            Bitmap bitmap = null;
            if (bitmapDrawable == null) {
                // Fallback for non-bitmap drawables: renders the view itself, so the hash then
                // also covers background and padding.
                imageView.buildDrawingCache();
                bitmap = imageView.getDrawingCache();
                // Switches the cache off after reading it, so the bitmap already taken is used
                // before the view rebuilds its cache.
                imageView.buildDrawingCache(false);
            } else {
                bitmap = bitmapDrawable.getBitmap();
            }
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100 makes repeated hashes of the same pixels comparable. Re-encoding is
            // still lossy, so equal images are compared by their encoded bytes, not their raw
            // pixels.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            // The bytes are turned into a String with the default charset before hashing, so the
            // hash depends on that decoding, not on the raw bytes alone.
            String bitmapInfo = new String(byteArray);
            try {
                return Crypto.MD5(bitmapInfo);
            } catch (Exception e) {
                Log.error("Could not encrypt image hash.", e);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Get identity hash code as view unique id.
     *
     * @param view View to get unique id.
     * @return Identity hash code as view unique id.
     */
    public static String getUniqueViewId(View view) {
        // Identity hash codes are not guaranteed unique, so two live views can share an id.
        return String.valueOf(System.identityHashCode(view));
    }

    /**
     * Check whether view is video view.
     *
     * @param view View to check
     * @return Returns true if view most probably is video view.
     */
    public static boolean isVideo(View view) {
        // Any view with a public no-argument start() counts as video, not only VideoView
        // subclasses.
        return hasMethod(view, "start");
    }

    /**
     * Check whether view has method.
     *
     * @param view View to check
     * @param methodName method to search
     * @return Returns true if view has such method and false otherwise.
     */
    public static boolean hasMethod(View view, String methodName) {
        try {
            // A null parameter array means a no-argument lookup. getMethod finds only public
            // methods, including inherited ones.
            Method methodToFind = view.getClass().getMethod(methodName, (Class<?>[]) null);
            return methodToFind != null;
        } catch (NoSuchMethodException | SecurityException ignore) {
            return false;
        }
    }

    /**
     * Get id of view.
     *
     * @param view View to get id.
     * @return The id, or null if no id has been assigned.
     */
    @Nullable
    public static String getIdOfView(View view) {
        // NO_ID is checked first so resource lookup is skipped for views without an id.
        if (view.getId() == View.NO_ID) {
            return null;
        }

        try {
            return view.getContext().getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException nfe) {
            return null;
        }
    }

    public static class VideoInfo {
        @Nullable
        public String url;
        @Nullable
        public Integer duration;
        @Nullable
        public Integer position;
        @NonNull
        public State state = State.UNKNOWN;

        public enum State {

            ERROR(-1),
            IDLE(0),
            PREPARING(1),
            PREPARED(2),
            PLAYING(3),
            PAUSED(4),
            PLAYBACK_COMPLETED(5),
            /**
             * Sentinel outside the range of the numeric codes above. It is also what valueOf
             * returns for any unmapped code.
             */
            UNKNOWN(1000);

            private int originalValue;

            State(int originalValue) {
                this.originalValue = originalValue;
            }

            /**
             * Built once in the static block below from each constant's code. A code that is not
             * in the map resolves to UNKNOWN, never to null.
             */
            private static SparseArray<State> map = new SparseArray<State>();

            static {
                for (State state : State.values()) {
                    map.put(state.originalValue, state);
                }
            }

            @NonNull
            public static State valueOf(int value) {
                State result = map.get(value);
                return result == null ? UNKNOWN : result;
            }

            public String serializedName() {
                return
                    name()
                        .toLowerCase();
            }
        }
    }

    @Nullable
    public static VideoInfo getVideoInfoOfView(View view) {
        // A registered controller takes priority over reflection. The lookup is repeated below
        // because the weak reference may be cleared between the two calls.
        if (VideoViewHolder.getController(view) != null) {

            SuitestVideoController suitestVideoController = VideoViewHolder.getController(view);
            VideoInfo result = new VideoInfo();

            if (suitestVideoController != null) {
                result.duration = suitestVideoController.getDuration();
                result.position = suitestVideoController.getCurrentPosition();
                result.state = suitestVideoController.getState();
                result.url = suitestVideoController.getUrl();
            } else {
                result.state = VideoInfo.State.UNKNOWN;
            }
            return result;

        } else if (hasMethod(view, "pause")) {
            VideoInfo result = new VideoInfo();
            if (view instanceof VideoView) {
                VideoView videoView = ((VideoView) view);

                // Reads VideoView's private state field by name. If the field is missing or
                // unreadable, the state stays UNKNOWN.
                Integer state = (Integer) ReflectionHelper.getFieldValue(VideoView.class, videoView, "mCurrentState");
                if (state != null) {
                    result.state = VideoInfo.State.valueOf(state);
                }
                // Duration and position are only queried in states where the player has media
                // loaded. In IDLE, ERROR or UNKNOWN they stay null.
                if (result.state != VideoInfo.State.IDLE && result.state != VideoInfo.State.UNKNOWN && result.state != VideoInfo.State.ERROR) {
                    result.duration = new MethodReflectionHelper<Integer>().getMethodResult(view, "getDuration");
                    result.position = new MethodReflectionHelper<Integer>().getMethodResult(view, "getCurrentPosition");
                }
                Uri uri = (Uri) ReflectionHelper.getFieldValue(VideoView.class, videoView, "mUri");
                if (uri != null) {
                    result.url = uri.toString();
                }
            } else {
                // Non-VideoView players are only probed through public methods. Any that are
                // absent leave their value null.
                result.duration = new MethodReflectionHelper<Integer>().getMethodResult(view, "getDuration");
                result.position = new MethodReflectionHelper<Integer>().getMethodResult(view, "getCurrentPosition");

                Boolean isPlaying = new MethodReflectionHelper<Boolean>().getMethodResult(view, "isPlaying");
                // Without a state field, anything that is not positively playing is reported as
                // UNKNOWN rather than PAUSED.
                result.state = (isPlaying != null && isPlaying) ? VideoInfo.State.PLAYING : VideoInfo.State.UNKNOWN;
            }

            return result;

        } else {
            return null;
        }
    }

    @NonNull
    @SuppressLint("SwitchIntDef")
    public static String getVisibilityOfView(View view) {
        // Any visibility value other than the three handled keeps this VISIBLE default.
        ViewVisibility viewVisibility = ViewVisibility.VISIBLE;

        switch (view.getVisibility()) {
            case View.VISIBLE:
                viewVisibility = ViewVisibility.VISIBLE;
                break;
            case View.INVISIBLE:
                viewVisibility = ViewVisibility.INVISIBLE;
                break;
            case View.GONE:
                viewVisibility = ViewVisibility.COLLAPSED;
        }

        // Yields "visible", "invisible" or "collapsed". GONE is reported as "collapsed".
        return viewVisibility.name().toLowerCase(Locale.ROOT);
    }

    public static boolean isViewCompletelyVisible(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        // Returns true only when no part of the view is clipped. The return value of
        // getGlobalVisibleRect is ignored, so a fully hidden view leaves rect empty and fails
        // unless its own size is 0x0.
        return view.getWidth() == rect.width() && view.getHeight() == rect.height();
    }

    public static boolean isViewTouchable(View view) {
        List<View> touchables = view.getTouchables();
        // getTouchables may list only descendants, so this is true only if the view itself is
        // touchable.
        return touchables.contains(view);
    }

    public static boolean isViewVisible(View view) {
        // Zero-size or non-VISIBLE views are treated as invisible regardless of their ancestors.
        if (view.getVisibility() != View.VISIBLE
            || !(view.getWidth() > 0)
            || !(view.getHeight() > 0)) {

            return false;

        } else if (view.getParent() instanceof View) {
            View parent = (View) view.getParent();

            // Checks that the view overlaps the parent's content area inside its padding, using
            // parent-relative coordinates. Scroll offsets are not taken into account.
            if (!(view.getLeft() < (parent.getWidth() - parent.getPaddingRight()))
                || !(view.getRight() > parent.getPaddingLeft())
                || !(view.getTop() < (parent.getHeight() - parent.getPaddingBottom()))
                || !(view.getBottom() > parent.getPaddingTop())) {

                return false;

            } else {
                // Recurses up the tree. Any ancestor failing the same tests hides the view.
                return isViewVisible(parent);
            }
        } else {
            // The root view, whose parent is not a View, ends the recursion as visible.
            return true;
        }
    }

    public static boolean isViewChecked(View view) {
        return view instanceof Checkable && ((Checkable) view).isChecked();
    }

    public static String getHintOfView(View view) {
        // Reflection is used so any view exposing getHint() is covered. Without such a method the
        // result depends on the helper.
        return new MethodReflectionHelper<String>().getMethodResult(view, "getHint");
    }

    @Nullable
    public static String getTagOfView(View view) {
        Object tag = view.getTag();
        return tag == null ? null : tag.toString();
    }

    @Nullable
    public static String getContentDescriptionOfView(View view) {
        CharSequence contentDescription = view.getContentDescription();
        return contentDescription == null ? null : contentDescription.toString();
    }
}
