/*
 * Lifecycle callbacks that follow the foreground activity and keep one preview layer per activity
 * instance, keyed by identity hash code and attached to that activity's window through
 * WindowManager. On resume, setPreviewMode records currentActivity, creates or reuses its layer,
 * carries pointer state over from the previously resumed activity's layer and moves
 * fragment-lifecycle registration onto it. Pause, stop and resume drive a small state machine that
 * closes the socket when the app goes to the background and reconnects it on the next resume. Most
 * package methods look up currentActivity's layer and forward to it, doing nothing when none
 * exists. FragmentLifeCycle keeps latestView, the root handed to the preview, in step with
 * fragments and dialog fragments.
 */
package st.suite.android.suitestinstrumentalservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import st.suite.android.comm.web_socket.WebSocketClient;
import st.suite.android.suitestinstrumentalservice.communication.model.AdminCommand;
import st.suite.android.suitestinstrumentalservice.communication.model.DeviceStatus;
import st.suite.android.suitestinstrumentalservice.communication.model.response.ElementSuggestionResponse;
import st.suite.android.suitestinstrumentalservice.dialog_support.AbstractDialogHelper;
import st.suite.android.suitestinstrumentalservice.util.Log;
import st.suite.android.suitestinstrumentalservice.view_util.AbstractPreviewLayer;

/**
 * Tracks the resumed activity and attaches a preview layer to it.
 */
public class SuitestActivityHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Hold last {@link View} or {@link android.support.v4.app.Fragment}'s View.
     */
    public static class LatestView {
        /**
         * Root view handed to the preview: an activity's decor root, or a dialog fragment's root
         * when built with a fragment name.
         */
        public View view;
        @Nullable
        private String fragmentName;
        /**
         * ConcurrentHashMap rejects null keys and values, so every fragment stored here needs a
         * non-null tag and view; the handler's addFragment drops a null view before reaching it.
         */
        final Map<String, View> fragments = new ConcurrentHashMap<>();

        /**
         * Used when a dialog fragment becomes the root, so that its tag can be matched when that
         * fragment pauses; the public constructor leaves fragmentName null.
         */
        LatestView(View view, @Nullable String fragmentName) {
            this.view = view;
            this.fragmentName = fragmentName;
        }

        public LatestView(View view) {
            this.view = view;
        }

        void addFragment(String fragmentName, View view) {
            fragments.put(fragmentName, view);
        }

        /**
         * Returns true only if a view was recorded under that tag.
         */
        boolean removeFragment(String fragmentName) {
            return fragments.remove(fragmentName) != null;
        }

        @Nullable
        String getFragmentName() {
            return fragmentName;
        }

        public boolean hasFragments() {
            return fragments.size() != 0;
        }

        public Map<String, View> getFragments() {
            return fragments;
        }
    }

    /**
     * Preview layers keyed by System.identityHashCode of their activity. Entries are removed when
     * their activity is destroyed and on the dialog-window failure path in onFragmentPaused.
     */
    @NonNull
    private SparseArray<AbstractPreviewLayer> previewedActivities = new SparseArray<>();
    /**
     * Identity hash of the activity whose layer last received fragment registration; its initial 0
     * is treated as no earlier activity.
     */
    private int previousActivityIndex;

    private final SuitestInstrumentalApplication application;
    /**
     * When false, the preview is built only if SuitestInstrumentalApplication.isDebug() is true,
     * and the logo is hidden.
     */
    private final boolean isNativeInstrumentation;
    /**
     * Set by showSuggestedElements and cleared by clearSuggestionHighlights(null); passed to every
     * startPreview and initSuggestedElements, so the choice carries over to new activities and
     * dialogs.
     */
    private boolean suggestedElementsHighlighted;

    /**
     * Last resumed activity, set even when preview is off; before the first resume it is null, and
     * identityHashCode(null) is 0, so lookups then use key 0.
     */
    private Activity currentActivity;

    /**
     * RESUMED goes to PAUSED on any pause, and PAUSED goes to ON_BACKGROUND on stop. Example: A
     * pauses, B resumes, then A stops; the state is RESUMED again at the stop, so the socket stays
     * open.
     */
    private enum ForegroundState {
        RESUMED,
        PAUSED,
        ON_BACKGROUND
    }

    private ForegroundState foregroundState = ForegroundState.RESUMED;
    private LatestView latestView;

    SuitestActivityHandler(SuitestInstrumentalApplication application, boolean isNativeInstrumentation) {
        this.application = application;
        this.isNativeInstrumentation = isNativeInstrumentation;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.debug("IL - onActivityResumed (" + System.identityHashCode(activity) + ") name: " + activity.getClass().getName());

        // A reconnect is needed only after onActivityStopped closed the socket; moving between
        // activities never reaches ON_BACKGROUND.
        if (foregroundState == ForegroundState.ON_BACKGROUND) {
            application.reconnectSocket();
        }
        foregroundState = ForegroundState.RESUMED;

        setPreviewMode(activity);

    }

    /**
     * This and the other forwarding methods act only on currentActivity's layer and silently do
     * nothing when that activity has none.
     */
    void showPreviewLog(AbstractPreviewLayer.Badge badge, String testName, String testDetails) {
        AbstractPreviewLayer previewLayer = previewedActivities.get(System.identityHashCode(currentActivity));
        if (previewLayer != null) {
            previewLayer.showTestLog(badge, testName, testDetails);
        }
    }

    void showPreviewResult(AbstractPreviewLayer.Badge badge) {
        AbstractPreviewLayer previewLayer = previewedActivities.get(System.identityHashCode(currentActivity));
        if (previewLayer != null) {
            previewLayer.showTestResult(badge);
        }
    }

    void setStatus(DeviceStatus.Type status, boolean hasTestsToRun) {
        AbstractPreviewLayer previewLayer = previewedActivities.get(System.identityHashCode(currentActivity));
        if (previewLayer != null) {
            previewLayer.setStatus(status, hasTestsToRun);
        }
    }

    public void showView(View view, int duration) {
        AbstractPreviewLayer previewLayer = previewedActivities.get(System.identityHashCode(currentActivity));
        if (previewLayer != null) {
            previewLayer.showView(view, duration);
        }
    }

    /**
     * Set PreviewMode on currentActivity when it's resumed.
     */
    private void setPreviewMode(Activity currentActivityParam) {
        assert currentActivityParam != null;

        // Stored before the debug check so that getCurrentActivity reflects the resumed activity
        // even when no layer is built.
        currentActivity = currentActivityParam;

        if (!isNativeInstrumentation && !SuitestInstrumentalApplication.isDebug()) {
            return;
        }

        int currentActivityIndex = System.identityHashCode(currentActivity);
        AbstractPreviewLayer previewLayer = previewedActivities.get(currentActivityIndex);
        Log.debug("IL - setPreviewMode (" + currentActivityIndex + ")," + " found preview layer:" + (previewLayer != null));

        if (previewLayer == null) {
            boolean isPointerVisible = false;
            PointF pointerPosition = null;
            // No earlier activity means no pointer state to inherit, so the new layer starts with
            // the pointer hidden and no position.
            if (previousActivityIndex != 0) {
                AbstractPreviewLayer previousLayer = previewedActivities.get(previousActivityIndex);
                if (previousLayer != null) {
                    isPointerVisible = previousLayer.isPointerVisible();
                    pointerPosition = previousLayer.getPointerPosition();
                    // Only the active layer gets fragment events, as when a layer is reused below.
                    unregisterFragmentLifecycle(previousLayer);
                }
            }
            // Updated before the layer is built, so the next resumed activity compares against
            // this one.
            previousActivityIndex = currentActivityIndex;

            // Built with the inherited pointer state; onStopRecording is given an empty body here.
            previewLayer = new AbstractPreviewLayer(currentActivity, currentActivity.getLayoutInflater(),
                    application, isPointerVisible, pointerPosition) {
                @Override
                public void onStopRecording() {
                }
            };

            Log.debug("Add activity to previewedActivities under index: " + currentActivityIndex);
            // SparseArray.append behaves like put when the key is not larger than all existing
            // keys, so any identity hash works here.
            previewedActivities.append(currentActivityIndex, previewLayer);

            registerFragmentLifecycle(currentActivityParam, previewLayer);
        } else if (previousActivityIndex != currentActivityIndex) {
            // Carry the pointer state over from the previously resumed activity's preview layer,
            // unless that activity has been destroyed and its layer dropped.
            AbstractPreviewLayer previousLayer = previewedActivities.get(previousActivityIndex);
            if (previousLayer != null) {
                previewLayer.setPointerVisibility(previousLayer.isPointerVisible());
                previewLayer.setPointerPosition(previousLayer.getPointerPosition());

                unregisterFragmentLifecycle(previousLayer);
            }

            registerFragmentLifecycle(currentActivityParam, previewLayer);
            previousActivityIndex = currentActivityIndex;
        }

        // onActivityPaused takes the layer off the window, so every resume attaches it again,
        // whether the layer is new or reused.
        addPreviewLayerToActivity(currentActivity, previewLayer);
        previewLayer.setActivity(currentActivity);
        previewLayer.setActivityResumed();
        previewLayer.setStatus();

        // set latest view based on rootView of latest resumed activity
        final View  rootView = currentActivity.getWindow().getDecorView().getRootView();
        latestView = new LatestView(rootView);
        previewLayer.startPreview(suggestedElementsHighlighted, latestView);

        if (!isNativeInstrumentation) {
            previewLayer.hideLogo();
        }

        Log.debug("Set lastView based on activity rootView " + currentActivityParam.getClass().getName() + ", is null: " + (latestView == null));
    }

    private void registerFragmentLifecycle(@NonNull Activity currentActivity, AbstractPreviewLayer previewLayer) {
        // A new helper is created for each registration; unregisterFragmentLifecycle later reaches
        // it through the layer's getFragmentHelper.
        AbstractDialogHelper fragmentHelper;
        try {
            // ExceptionInInitializerError, or NoClassDefFoundError on a later use of a class whose
            // initialization failed, is taken to mean that fragment support is unavailable; the
            // activity is then previewed without fragment tracking.
            fragmentHelper = AbstractDialogHelper.create(currentActivity);
        } catch (ExceptionInInitializerError | NoClassDefFoundError error) {
           return;
        }

        fragmentHelper.register(previewLayer, new FragmentLifeCycle(previewLayer));
    }

    private void unregisterFragmentLifecycle(AbstractPreviewLayer previewLayer) {
        AbstractDialogHelper fragmentHelper = previewLayer.getFragmentHelper();
        if (fragmentHelper != null) {
            fragmentHelper.unregister(previewLayer);
        }
    }

    /**
     * Fragment callbacks bound to one preview layer; they update the handler's shared latestView
     * and move that layer between windows for dialogs.
     */
    private class FragmentLifeCycle implements AbstractDialogHelper.FragmentLifecycleCallbacks {
        private final AbstractPreviewLayer previewLayer;

        FragmentLifeCycle(AbstractPreviewLayer previewLayer) {
            this.previewLayer = previewLayer;
        }

        @Override
        public void onFragmentResumed(Activity activity, View rootView, boolean inLayout, String fragmentTag, boolean hasParentFragment) {
            Log.debug("Fragment on resumed, inLayout: " + inLayout + ", fragmentName: " + fragmentTag +
                ", hasParentFragment: " + hasParentFragment);

            // Only top-level fragments are recorded; nested fragments return here.
            if (hasParentFragment) {
              return;
            }

            // Fragments reported as inLayout are skipped, as are calls without an activity or a
            // root view.
            if (activity == null || rootView == null || inLayout) {
                return;
            }

            Log.debug("Fragment on resumed, add fragment's view as a shadow element.");
            // The fragment's root is stored under its tag in latestView's map, and the activity
            // root stays the main view.
            addFragment(rootView, fragmentTag);
        }

        @Override
        public void onDialogFragmentResumed(Activity activity, View rootView, String fragmentTag, boolean isDialogShowing) {
            Log.debug("DialogFragment on resumed, fragmentName: " + fragmentTag);

            // Only a dialog fragment whose dialog is showing takes over as root.
            if (activity == null || rootView == null || !isDialogShowing) {
                return;
            }

            Log.debug("DialogFragment on resumed, set fragment's view as root.");
            // The tag is kept in the new LatestView, so onFragmentPaused for the same tag
            // recognizes the dialog and restores the activity root.
            setLatestView(rootView, fragmentTag);
            previewLayer.initSuggestedElements(suggestedElementsHighlighted, latestView);
            // move the preview layer from the current activity's window to the dialog's activity
            removePreviewLayerFromActivity(currentActivity, previewLayer);
            addPreviewLayerToActivity(activity, previewLayer);
        }

        @Override
        public void onFragmentPaused(Activity activity, boolean inLayout, String fragmentName) {
            Log.debug("Fragment on paused, inLayout: " + inLayout + ", fragmentName: " + fragmentName);

            // latestView is null only if no preview was ever started, because setLatestView never
            // stores null.
            if (SuitestActivityHandler.this.latestView == null) {
                Log.error("LatestView is null, cannot remove fragment.");
                return;
            }

            // fragmentName must be non-null here, or equals throws; a tag that is not the current
            // root is just dropped from the fragment map.
            if (fragmentName.equals(SuitestActivityHandler.this.latestView.getFragmentName())) {
                Log.debug("Fragment on paused, replace latest view.");

                if (activity == null) {
                    // create new preview layer and assign it to the current activity
                    Log.error("Cannot remove preview layer from dialog window. Create new one and assign it to the current activity.");
                    // Trace: the layer is removed, and in setPreviewMode previousActivityIndex
                    // still equals this key, so get finds nothing. A new layer is then built
                    // without inherited pointer state and without unregistering the old one.
                    int currentActivityIndex = System.identityHashCode(currentActivity);
                    previewedActivities.remove(currentActivityIndex);
                    setPreviewMode(currentActivity);
                } else if (previewLayer.isActivityResumed()) {
                    // Reached only while the layer's activity is resumed; a paused activity gets
                    // the layer back on its next resume through setPreviewMode.
                    previewLayer.clearHighlight();
                    removePreviewLayerFromActivity(activity, previewLayer);
                    addPreviewLayerToActivity(currentActivity, previewLayer);
                }

                // The root goes back to the current activity's decor view with no fragment name,
                // so later pauses of other tags only touch the fragment map.
                setLatestView(currentActivity.getWindow().getDecorView().getRootView(), null);
                Log.debug("Set lastView on fragment paused, latestView is null: " + (latestView == null) +
                        ", latestView is now based on activity index: " + System.identityHashCode(currentActivity));
            } else {
                // The return value is ignored, and pausing an unrecorded tag changes nothing.
                SuitestActivityHandler.this.latestView.removeFragment(fragmentName);
            }
        }
    }

    private void removePreviewLayerFromActivity(@NonNull Activity currentActivity,
                                                @NonNull AbstractPreviewLayer previewLayer) {
        // The WindowManager of the given activity is used, so removal must target the window the
        // layer was added through.
        WindowManager wm = (WindowManager) currentActivity.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            // removeViewImmediate removes the view synchronously; the IllegalArgumentException it
            // throws for a view not attached to this manager is logged and ignored.
            try {
                wm.removeViewImmediate(previewLayer.getRoot());
            } catch (IllegalArgumentException e) {
                Log.warning("Cannot remove preview layer from window manager, " + e.getMessage());
            }
        } else {
            Log.error("Window manager null when trying to remove previewView.");
        }
    }

    private void addPreviewLayerToActivity(@NonNull Activity currentActivity,
                                           @NonNull AbstractPreviewLayer previewLayer) {
        WindowManager wm = (WindowManager) currentActivity.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            addPreviewLayer(wm, previewLayer);
        } else {
            Log.error("Window manager null when adding previewView.");
        }
    }

    private void addPreviewLayer(ViewManager wm, AbstractPreviewLayer rootLayer) {
        try {
            View view = rootLayer.getRoot();

            Log.debug("Trying to add view to windowManager which isAttachedToWindow(): " + view.isAttachedToWindow());

            // The layer covers the full window as an application-type window that takes no focus
            // or touches, so input still reaches the app, and it is translucent so the app shows
            // beneath.
            wm.addView(view, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT));
        } catch (IllegalStateException ex) {
            // An IllegalStateException, such as one for a view that has already been added, is
            // logged instead of crashing the resume.
            Log.warning("WARNING: " + ex.getMessage());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.debug("IL - onActivityPaused (" + System.identityHashCode(activity) + ") name: " + activity.getClass().getName());
        foregroundState = ForegroundState.PAUSED;

        // The layer is looked up by currentActivity but removed through the paused activity's
        // WindowManager; normally both are the same activity.
        int currentActivityIndex = System.identityHashCode(currentActivity);
        AbstractPreviewLayer previewLayer = previewedActivities.get(currentActivityIndex);
        if (previewLayer != null) {
            Log.debug("Remove preview layer from activity.");
            // onPaused is called before the layer leaves the window.
            previewLayer.onPaused();
            removePreviewLayerFromActivity(activity, previewLayer);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.debug("IL - onActivityStopped (" + System.identityHashCode(activity) + ") name: " + activity.getClass().getName());
        // Only a stop that directly follows a pause, with no resume between them, counts as going
        // to the background.
        if (foregroundState == ForegroundState.PAUSED) {
            foregroundState = ForegroundState.ON_BACKGROUND;
            application.closeSocket(WebSocketClient.CLOSE_CODE_APP_GOES_BACKGROUND);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.debug("IL - onActivityDestroyed (" + System.identityHashCode(activity) + ") name: " + activity.getClass().getName());
        // A destroyed activity's layer is dropped, so it is not kept alive nor found again under a
        // reused hash code.
        previewedActivities.remove(System.identityHashCode(activity));
    }

    /**
     * Ignored before any preview has set latestView, so fragments that resume early are not
     * recorded.
     */
    private void addFragment(View view, String fragmentName) {
        if (view == null || latestView == null) {
            Log.debug("Latest view is null, skip adding fragment.");
            return;
        }

        latestView.addFragment(fragmentName, view);
    }

    /**
     * Returns false both when no latestView exists and when the tag was not recorded.
     */
    private boolean removeFragment(String fragmentName) {
        if (latestView == null) {
            Log.debug("Latest view is null, skip removing fragment.");
            return false;
        }

        return latestView.removeFragment(fragmentName);
    }

    /**
     * A null view keeps the existing latestView rather than clearing it.
     */
    private void setLatestView(View view, @Nullable String fragmentName) {
        if (view == null) {
            Log.debug("Latest view is null, skip setting.");
            return;
        }

        latestView = new LatestView(view, fragmentName);
    }

    /**
     * Null until a preview has started, which never happens when preview is disabled.
     */
    @Nullable
    LatestView getCurrentActivityRootView() {
        return latestView;
    }

    @Nullable
    Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Returns whether a layer existed to take the command; on false it logs the map size and the
     * current key for diagnosis.
     */
    boolean handleAdminCommand(AdminCommand adminCommand, Gson gson) {
        AbstractPreviewLayer previewLayer = previewedActivities.get(System.identityHashCode(currentActivity));
        if (previewLayer != null) {
            previewLayer.handleAdminCommand(adminCommand, gson);
            return true;
        }
        Log.debug("previewActivities size: " + previewedActivities.size());
        if (currentActivity != null) {
            Log.debug("current activity hash: " + System.identityHashCode(currentActivity));
        }
        return false;
    }

    void previewHighlight(String xPath, AbstractPreviewLayer.Badge badge) {
        AbstractPreviewLayer previewLayer = previewedActivities.get(System.identityHashCode(currentActivity));
        if (previewLayer != null) {
            previewLayer.previewHighlight(xPath, badge);
        }
    }

    void highlight(Collection<ElementSuggestionResponse.Element> suggestions) {
        AbstractPreviewLayer previewLayer = previewedActivities.get(System.identityHashCode(currentActivity));
        if (previewLayer != null) {
            previewLayer.highlight(suggestions);
        }
    }

    /**
     * Only sets the flag; the current layer is not re-highlighted until the next startPreview or
     * dialog initSuggestedElements.
     */
    void showSuggestedElements() {
        this.suggestedElementsHighlighted = true;
    }

    void hideLogo() {
        AbstractPreviewLayer previewLayer = previewedActivities.get(System.identityHashCode(currentActivity));
        if (previewLayer != null) {
            previewLayer.hideLogo();
        }
    }

    void clearHighlight() {
        AbstractPreviewLayer previewLayer = previewedActivities.get(System.identityHashCode(currentActivity));
        if (previewLayer != null) {
            previewLayer.clearHighlight();
        }
    }

    void clearSuggestionHighlights(@Nullable List<String> suggestionBoxIds) {
        // A null list means clear everything and also stop re-highlighting on later activities; a
        // non-null list leaves the flag as it is.
        if (suggestionBoxIds == null) {
            suggestedElementsHighlighted = false;
        }

        AbstractPreviewLayer previewLayer = previewedActivities.get(System.identityHashCode(currentActivity));
        if (previewLayer != null) {
            previewLayer.clearSuggestionHighlights(suggestionBoxIds);
        }
    }

    /**
     * Because setPreviewMode copies pointer visibility to the next activity's layer, hiding it
     * here also keeps it hidden after an activity switch.
     */
    void hidePointer() {
        AbstractPreviewLayer previewLayer = previewedActivities.get(System.identityHashCode(currentActivity));
        if (previewLayer != null) {
            previewLayer.setPointerVisibility(false);
        }
    }

    void hideSummary() {
        AbstractPreviewLayer previewLayer = previewedActivities.get(System.identityHashCode(currentActivity));
        if (previewLayer != null) {
            previewLayer.hideSummary();
        }
    }
}
