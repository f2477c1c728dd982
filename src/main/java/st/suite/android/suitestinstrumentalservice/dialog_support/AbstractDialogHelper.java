/*
 * Bridges the fragment lifecycle events of an activity to a FragmentLifecycleCallbacks listener,
 * choosing between a support-library helper and a framework helper for API 26 and above. register
 * has the subclass hook its own callback object into the activity's fragment manager, keeps that
 * object in lifecycleCallbacks and attaches the helper to a preview layer. unregister removes that
 * same object and detaches the helper, so it must follow register.
 */
package st.suite.android.suitestinstrumentalservice.dialog_support;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import st.suite.android.suitestinstrumentalservice.util.Log;
import st.suite.android.suitestinstrumentalservice.view_util.AbstractPreviewLayer;

public abstract class AbstractDialogHelper<ACTIVITY, FRAGMENT_LIFECYCLE_CALLBACKS> {

    ACTIVITY activity;
    FRAGMENT_LIFECYCLE_CALLBACKS lifecycleCallbacks;

    public interface FragmentLifecycleCallbacks {

        void onFragmentResumed(Activity activity, View view, boolean isInLayout, String name, boolean hasParentFragment);
        void onDialogFragmentResumed(Activity activity, View decorView, String name, boolean isShowing);
        void onFragmentPaused(Activity activity, boolean isInLayout, String name);
    }

    /**
     * A FragmentActivity always gets the support helper, even on API 26 and above. A plain
     * Activity gets the framework helper only from API 26 (O); below that the method throws
     * instead of returning null.
     */
    public static AbstractDialogHelper create(final Activity activity) throws ExceptionInInitializerError {

        if (activity instanceof FragmentActivity) {
            Log.debug("Dialog helper for support lib.");
            return new DialogHelperSupport((FragmentActivity) activity);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.debug("Dialog helper for API 26+.");
            return new DialogHelper26(activity);
        } else {
            Log.debug("Dialog helper not available.");
            throw new ExceptionInInitializerError();
        }
    }

    /**
     * Fragment callbacks need to be registered with FragmentManager.
     */
    abstract FRAGMENT_LIFECYCLE_CALLBACKS registerFragmentCallbacks(AbstractDialogHelper.FragmentLifecycleCallbacks callbacks);
    public void register(final AbstractPreviewLayer previewLayer, final FragmentLifecycleCallbacks callbacks) {
        lifecycleCallbacks = registerFragmentCallbacks(callbacks);
        previewLayer.setFragmentHelper(this);
    }

    abstract void unregisterFragmentCallbacks();
    public void unregister(final AbstractPreviewLayer previewLayer) {
        unregisterFragmentCallbacks();
        previewLayer.setFragmentHelper(null);
    }
}
