/*
 * Support-library variant of the dialog helper, used for any FragmentActivity regardless of API
 * level. It registers one FragmentLifeCycle with the activity's support fragment manager and its
 * back stack. Resumes are split into dialog fragments, reported through their dialog window's root
 * view, and other fragments, reported with their own view. Pauses are forwarded with a log line,
 * and the remaining lifecycle steps are only logged before deferring to the base class.
 */
package st.suite.android.suitestinstrumentalservice.dialog_support;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import st.suite.android.suitestinstrumentalservice.util.Log;

/**
 * The generic parameters fix the activity type to FragmentActivity and the stored callback handle
 * to the inner FragmentLifeCycle.
 */
class DialogHelperSupport extends AbstractDialogHelper<FragmentActivity, DialogHelperSupport.FragmentLifeCycle> {

    DialogHelperSupport(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    FragmentLifeCycle registerFragmentCallbacks(final FragmentLifecycleCallbacks callbacks) {
        Log.debug("Register fragment lifecycle for activity: " + activity.getClass().getSimpleName());
        final FragmentLifeCycle fragmentLifeCycle = new FragmentLifeCycle(callbacks);
        // With true, the listener also hears fragments of child fragment managers, so nested
        // fragments reach onFragmentResumed with the parent flag set.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentLifeCycle, true);
        activity.getSupportFragmentManager().addOnBackStackChangedListener(fragmentLifeCycle);

        // Returned so the base class can keep it in lifecycleCallbacks for unregistration.
        return fragmentLifeCycle;
    }

    @Override
    void unregisterFragmentCallbacks() {
        // Uses the handle kept by register and undoes both the lifecycle and the back-stack
        // registrations.
        activity.getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(lifecycleCallbacks);
        activity.getSupportFragmentManager().removeOnBackStackChangedListener(lifecycleCallbacks);
    }

    /**
     * One instance serves both listener roles, so a single handle covers both registrations.
     */
    final class FragmentLifeCycle extends FragmentManager.FragmentLifecycleCallbacks implements FragmentManager.OnBackStackChangedListener {

        private final FragmentLifecycleCallbacks callbacks;

        FragmentLifeCycle(final FragmentLifecycleCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void onBackStackChanged() {
            // Back-stack changes are only logged.
            Log.debug("Fragment backstack changed.");
        }

        @Override
        public void onFragmentResumed(@NonNull final FragmentManager fm, @NonNull final Fragment f) {
            Log.debug("Fragment onResumed() Class Name: " + f.getClass().getName());
            // These checks and state dumps only feed the debug log and do not change what is
            // dispatched.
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
            // A null view is still passed on for ordinary fragments below.
            Log.debug("Fragment view is null: " + (view == null));
            if (view != null) {
                Log.debug("Fragment view window token is null: " + (view.getWindowToken() == null));
                Log.debug("Fragment view visibility: " + view.getVisibility());
            }
            // A DialogFragment reports the root view of its dialog window, together with the
            // dialog's showing state, rather than f.getView().
            if (f instanceof DialogFragment) {
                final Dialog d = ((DialogFragment) f).getDialog();
                // With no dialog (one shown embedded) or no window there is no view to report, so
                // the resume is only logged and skipped.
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
                // Any other fragment reports its own view, which may be null for a fragment
                // without UI, and whether it has a parent fragment.
                callbacks.onFragmentResumed(
                        f.getActivity(),
                        f.getView(),
                        f.isInLayout(),
                        f.getClass().getName(),
                        f.getParentFragment() != null);
            }
        }

        @Override
        public void onFragmentPaused(@NonNull final FragmentManager fm, @NonNull final Fragment f) {
            Log.debug("Fragment onPaused() Class Name: " + f.getClass().getName());
            // Pause is forwarded for dialog and ordinary fragments alike, without the view checks
            // done on resume.
            callbacks.onFragmentPaused(
                    f.getActivity(),
                    f.isInLayout(),
                    f.getClass().getName());
        }

        /**
         * The overrides from here on only log the lifecycle step and then call the base
         * implementation; none of them reaches the callbacks.
         */
        @Override
        public void onFragmentCreated(@NonNull final FragmentManager fm, @NonNull final Fragment f, @Nullable final Bundle savedInstanceState) {
            Log.debug("Fragment onCreated() Class Name: " + f.getClass().getName());
            super.onFragmentCreated(fm, f, savedInstanceState);
        }

        @Override
        public void onFragmentAttached(@NonNull final FragmentManager fm, @NonNull final Fragment f, @NonNull final Context context) {
            Log.debug("Fragment onAttached() Class Name: " + f.getClass().getName());
            super.onFragmentAttached(fm, f, context);
        }

        @Override
        public void onFragmentActivityCreated(@NonNull final FragmentManager fm, @NonNull final Fragment f, @Nullable final Bundle savedInstanceState) {
            Log.debug("Fragment onActivityCreated() Class Name: " + f.getClass().getName());
            super.onFragmentActivityCreated(fm, f, savedInstanceState);
        }

        /**
         * Fires before onFragmentAttached for the same fragment, so its log line comes first.
         */
        @Override
        public void onFragmentPreAttached(@NonNull final FragmentManager fm, @NonNull final Fragment f, @NonNull final Context context) {
            Log.debug("Fragment onPreAttached() Class Name: " + f.getClass().getName());
            super.onFragmentPreAttached(fm, f, context);
        }

        /**
         * outState is passed on untouched, so nothing extra is saved for the fragment.
         */
        @Override
        public void onFragmentSaveInstanceState(@NonNull final FragmentManager fm, @NonNull final Fragment f, @NonNull final Bundle outState) {
            Log.debug("Fragment onSaveInstanceState() Class Name: " + f.getClass().getName());
            super.onFragmentSaveInstanceState(fm, f, outState);
        }

        /**
         * Destruction is only logged; the listener stays registered until
         * unregisterFragmentCallbacks runs.
         */
        @Override
        public void onFragmentDestroyed(@NonNull final FragmentManager fm, @NonNull final Fragment f) {
            Log.debug("Fragment onDestroyed() Class Name: " + f.getClass().getName());
            super.onFragmentDestroyed(fm, f);
        }

        @Override
        public void onFragmentDetached(@NonNull final FragmentManager fm, @NonNull final Fragment f) {
            Log.debug("Fragment onDetached() Class Name: " + f.getClass().getName());
            super.onFragmentDetached(fm, f);
        }

        /**
         * Start and stop are only logged, bracketing the resume and pause events that do reach the
         * callbacks.
         */
        @Override
        public void onFragmentStarted(@NonNull final FragmentManager fm, @NonNull final Fragment f) {
            Log.debug("Fragment onStarted() Class Name: " + f.getClass().getName());
            super.onFragmentStarted(fm, f);
        }

        @Override
        public void onFragmentStopped(@NonNull final FragmentManager fm, @NonNull final Fragment f) {
            Log.debug("Fragment onStopped() Class Name: " + f.getClass().getName());
            super.onFragmentStopped(fm, f);
        }

        /**
         * v is the view the fragment created; it is logged by fragment name only and is not handed
         * to the callbacks.
         */
        @Override
        public void onFragmentViewCreated(@NonNull final FragmentManager fm, @NonNull final Fragment f, @NonNull final View v, @Nullable final Bundle savedInstanceState) {
            Log.debug("Fragment onViewCreated() Class Name: " + f.getClass().getName());
            super.onFragmentViewCreated(fm, f, v, savedInstanceState);
        }

        @Override
        public void onFragmentViewDestroyed(@NonNull final FragmentManager fm, @NonNull final Fragment f) {
            Log.debug("Fragment onViewDestroyed() Class Name: " + f.getClass().getName());
            super.onFragmentViewDestroyed(fm, f);
        }
    }
}
