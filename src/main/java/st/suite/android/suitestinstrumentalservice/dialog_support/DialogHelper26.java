/*
 * Framework (android.app) fragment variant of the dialog helper, usable only from API 26.
 * Registration creates one FragmentLifeCycle26 that listens to the activity's fragment manager and
 * to its back stack. Resumes are split into dialog fragments, reported with their dialog window's
 * root view, and ordinary fragments, reported with their own view, while pauses are forwarded for
 * both.
 */
package st.suite.android.suitestinstrumentalservice.dialog_support;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;

import st.suite.android.suitestinstrumentalservice.util.Log;

/**
 * Fragment lifecycle callbacks on the framework FragmentManager exist from API 26 (O), which the
 * factory checks before creating this class.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
class DialogHelper26 extends AbstractDialogHelper<Activity, DialogHelper26.FragmentLifeCycle26> {

    DialogHelper26(final Activity activity) {
        this.activity = activity;
    }
    @Override
    FragmentLifeCycle26 registerFragmentCallbacks(final FragmentLifecycleCallbacks callbacks) {

        Log.debug("Register fragment lifecycle for activity: " + activity.getClass().getSimpleName());

        final FragmentLifeCycle26 fragmentLifeCycle = new FragmentLifeCycle26(callbacks);
        // Passing true also reports fragments nested in other fragments, which is why the
        // callbacks receive a has-parent flag.
        activity.getFragmentManager().registerFragmentLifecycleCallbacks(fragmentLifeCycle, true);
        activity.getFragmentManager().addOnBackStackChangedListener(fragmentLifeCycle);

        // The base class stores this object in lifecycleCallbacks, the handle that unregistration
        // needs.
        return fragmentLifeCycle;
    }

    @Override
    void unregisterFragmentCallbacks() {

        // Removes the exact object stored at registration from both the lifecycle and the
        // back-stack listener lists.
        activity.getFragmentManager().unregisterFragmentLifecycleCallbacks(lifecycleCallbacks);
        activity.getFragmentManager().removeOnBackStackChangedListener(lifecycleCallbacks);
    }

    final class FragmentLifeCycle26 extends FragmentManager.FragmentLifecycleCallbacks implements FragmentManager.OnBackStackChangedListener {

        private final FragmentLifecycleCallbacks callbacks;

        FragmentLifeCycle26(final FragmentLifecycleCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void onBackStackChanged() {
            // Back-stack changes are only logged and reach no callback.
            Log.debug("Fragment backstack changed.");
        }

        @Override
        public void onFragmentResumed(final FragmentManager fm, final Fragment f) {
            Log.debug("Fragment onResumed() Class Name: " + f.getClass().getName());
            // The parent and state checks below only feed the debug log; dispatch begins at the
            // DialogFragment test.
            final Fragment pf = f.getParentFragment();
            if (pf != null) {
                Log.debug("Parent fragment found, name: " + pf.getClass().getName());
            }
            Log.debug("Fragment isVisible: " + f.isVisible());
            Log.debug("Fragment isAdded: " + f.isAdded());
            Log.debug("Fragment isDetached: " + f.isDetached());
            Log.debug("Fragment isHidden: " + f.isHidden());
            Log.debug("Fragment isInLayout: " + f.isInLayout());
            Log.debug("Fragment isRemoving: " + f.isRemoving());
            Log.debug("Fragment isResumed: " + f.isResumed());
            final View view = f.getView();
            Log.debug("Fragment view is null: " + (view == null));
            if (view != null) {
                Log.debug("Fragment view window token is null: " + (view.getWindowToken() == null));
                Log.debug("Fragment view visibility: " + view.getVisibility());
            }
            // For a DialogFragment, the root view of its dialog window is reported, together with
            // the dialog's showing state, in place of f.getView().
            if (f instanceof DialogFragment) {
                final Dialog d = ((DialogFragment) f).getDialog();
                // With no dialog (one shown embedded) or no window there is no view to report, so
                // the resume is only logged and the callback is skipped.
                if (d != null && d.getWindow() != null) {
                    callbacks.onDialogFragmentResumed(
                            f.getActivity(),
                            d.getWindow().getDecorView().getRootView(),
                            f.getClass().getName(),
                            d.isShowing());
                } else {
                    Log.error("Fragment of instance DialogFragment has dialog or window == null. Fragment onResumed callback not called.");
                }
            } else {
                // Ordinary fragments report their own view, which can be null for a fragment
                // without UI, plus whether they are nested in a parent fragment.
                callbacks.onFragmentResumed(
                        f.getActivity(),
                        f.getView(),
                        f.isInLayout(),
                        f.getClass().getName(),
                        f.getParentFragment() != null);
            }
        }

        @Override
        public void onFragmentPaused(final FragmentManager fm, final Fragment f) {

            // Pauses are forwarded for every fragment type, dialog or not, without the checks done
            // on resume.
            callbacks.onFragmentPaused(
                    f.getActivity(),
                    f.isInLayout(),
                    f.getClass().getName());
        }
    }
}
