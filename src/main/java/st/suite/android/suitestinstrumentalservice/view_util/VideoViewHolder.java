package st.suite.android.suitestinstrumentalservice.view_util;

import android.util.SparseArray;
import android.view.View;

import java.lang.ref.WeakReference;

import st.suite.android.suitestinstrumentalservice.view.SuitestVideoController;

/**
 * Removable storage for {@link SuitestVideoController}, keyed by identity hash code of the view.
 * When view is no more in view hierarchy tree, its controller should be also released.
 */

public class VideoViewHolder {

    @SuppressWarnings("rawtypes")
    private static SparseArray<WeakReference<SuitestVideoController>> videoControllers;

    static {
        videoControllers = new SparseArray<>();
    }

    /**
     * Keyed by identity hash, so two views with equal hashes overwrite each other's entry. The
     * controller is held weakly and may be collected even while its view remains.
     */
    public static void addVideoControllerAndView(View videoView, SuitestVideoController suitestVideoController) {
        videoControllers.put(System.identityHashCode(videoView), new WeakReference<>(suitestVideoController));
    }

    public static void removeVideoController(View videoView) {
        videoControllers.remove(System.identityHashCode(videoView));
    }

    public static SuitestVideoController getController(View videoView) {
        WeakReference<SuitestVideoController> videoControllerReference = videoControllers.get(System.identityHashCode(videoView));
        // Returns null both when nothing is registered and when the controller has already been
        // collected.
        return videoControllerReference == null ? null : videoControllerReference.get();
    }
}
