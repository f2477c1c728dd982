/*
 * Builds and drives an overlay inflated from one layout: a root RelativeLayout holding a pointer,
 * a main highlighter with badge, numbered suggestion highlighters, a log list, a status line, a
 * message box, a test summary and a logo. Preview and recording calls switch the root's
 * visibility, and showLog works only between startPreview and stopPreview. Highlight boxes are
 * placed either from a live view's screen location minus the app window's visible frame, scaled by
 * parent scale values, or from size and position attributes of an XML element. Messages, the
 * summary and log items fade in, hold and fade out through one chained animation helper; the
 * message and summary animators are kept so the hide methods can cancel them.
 */
package st.suite.android.suitestinstrumentalservice.view_util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

import st.suite.android.suitestinstrumentalservice.R;
import st.suite.android.suitestinstrumentalservice.SuitestActivityHandler;
import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.comm.application.ApplicationContext;
import st.suite.android.suitestinstrumentalservice.communication.model.response.ElementSuggestionResponse;
import st.suite.android.suitestinstrumentalservice.gestures.Gestures;
import st.suite.android.suitestinstrumentalservice.util.Log;
import st.suite.android.suitestinstrumentalservice.util.XPathUtil;

@SuppressWarnings("InflateParams")
public class PreviewLayerViews {

    private final LayoutInflater layoutInflater;
    /**
     * Numbered suggestion highlighters added by highlight(Collection). Each is tagged with the
     * identity hash of its target view, so clearSuggestionHighlights can remove all of them or
     * show and hide them by hash.
     */
    private final Set<View> temporaryHighlighters = new HashSet<>();
    private final View logo;
    private final TextView statusText;
    private final ViewGroup summary;
    private final ViewGroup message;
    private final TextView messageText;
    private final ImageView highlighterBadge;
    private final ImageView summaryBadge;
    private final ImageView statusIcon;
    private final ImageView messageBadge;
    private final LinearLayout logParent;
    private final View pointer;
    private final View highlighter;
    private final RelativeLayout root;

    /**
     * Set by startPreview and cleared by stopPreview; startRecording and stopRecording leave it
     * unchanged, so logs are dropped while only recording.
     */
    private boolean isPreviewShown;

    /**
     * Holds the fade-in animator returned for the current message; its end action resets it to
     * null, and hideMessage cancels it.
     */
    private ViewPropertyAnimator messageAnimator;
    private ViewPropertyAnimator summaryAnimator;

    @SuppressLint("InflateParams")
    PreviewLayerViews(LayoutInflater layoutInflater, boolean isPointerVisible) {
        this.layoutInflater = layoutInflater;

        root = (RelativeLayout) layoutInflater.inflate(R.layout.st_preview_mode, null, false);
        logParent = root.findViewById(R.id.log_parent);
        summary = root.findViewById(R.id.summary);
        Point displaySize = ApplicationContext.getDisplayRealSize();
        summary.setLayoutParams(new RelativeLayout.LayoutParams(displaySize.x, displaySize.y));
        summaryBadge = root.findViewById(R.id.summary_badge);
        pointer = root.findViewById(R.id.pointer);
        if (isPointerVisible) {
            pointer.setVisibility(View.VISIBLE);
        }
        highlighter = root.findViewById(R.id.highlighter);
        highlighterBadge = root.findViewById(R.id.highlighter_badge);
        statusIcon = root.findViewById(R.id.status_icon);
        statusText = root.findViewById(R.id.status_text);
        message = root.findViewById(R.id.message);
        messageBadge = root.findViewById(R.id.message_badge);
        messageText = root.findViewById(R.id.message_text);
        logo = root.findViewById(R.id.logo);
    }

    void showLogo() {
        logo.setVisibility(View.VISIBLE);
    }

    void hideLogo() {
        logo.setVisibility(View.GONE);
    }

    /**
     * Set status text icon and text in alert
     */
    void setStatus(String text, int iconResId) {
        statusText.setText(text);
        statusIcon.setImageResource(iconResId);
    }

    boolean isPointerVisible() {
        return pointer.getVisibility() == View.VISIBLE;
    }

    /**
     * Each log item is freshly inflated and inserted at index 0, so the newest entry is on top. It
     * removes itself after the whole fade cycle: 500 ms in, 5000 ms held, 500 ms out, about 6 s in
     * all.
     */
    void showLog(final AbstractPreviewLayer.Badge badge, final String title, final String message) {
        if (!isPreviewShown) {
            Log.debug("Preview not shown, skip show log.");
            return;
        }

        Log.debug("Show test log, title: " + title);

        final ViewGroup logItem = (ViewGroup) layoutInflater.inflate(R.layout.st_log_item, logParent, false);

        ((TextView) logItem.findViewById(R.id.title)).setText(title);

        // Here message is the String parameter, which hides the ViewGroup field of the same name;
        // the subtitle is shown only when a text is given.
        if (message != null) {
            TextView messageView = logItem.findViewById(R.id.subtitle);
            messageView.setVisibility(View.VISIBLE);

            messageView.setText(message);
        }

        ((ImageView) logItem.findViewById(R.id.badge)).setImageResource(badge.logIconResId);

        logParent.addView(logItem, 0);

        animateFadeInFadeOut(logItem, 5000, new Runnable() {
            @Override
            public void run() {
                logParent.removeView(logItem);
            }
        });
    }

    /**
     * Chains three stages through end actions: a 500 ms decelerating fade to alpha 1, a hold at
     * alpha 1 for fadeOutInterval ms with no interpolator, then a 500 ms accelerating fade to
     * alpha 0, after which hideAction runs. Only the first stage's animator is returned.
     */
    private ViewPropertyAnimator animateFadeInFadeOut(final View view, final int fadeOutInterval, final Runnable hideAction) {
        synchronized (this) {
            return animateView(view, 500, 1.0f, new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            animateView(view, fadeOutInterval, 1.0f, new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (this) {
                                        animateView(view, 500, 0.0f, hideAction, new AccelerateInterpolator());
                                    }
                                }
                            }, null);
                        }
                    }
                },
                new DecelerateInterpolator());
        }
    }

    /**
     * Android runs a withEndAction runnable only when the animation ends without being cancelled,
     * so cancelling any stage stops the rest of the chain and its hide action.
     */
    private ViewPropertyAnimator animateView(View view, int duration, float alpha, Runnable endAction, Interpolator interpolator) {
        ViewPropertyAnimator animator = view.animate();
        animator
            .alpha(alpha)
            .setDuration(duration)
            .setInterpolator(interpolator)
            .withEndAction(endAction)
            .start();
        return animator;
    }

    /**
     * Null is accepted because the stored animators are null before the first show and after their
     * end action has run.
     */
    private void cancelAnimation(ViewPropertyAnimator animator) {
        synchronized (this) {
            if (animator != null) {
                animator.cancel();
            }
        }
    }

    void hideSummary() {
        summary.setVisibility(View.GONE);
        cancelAnimation(summaryAnimator);
    }

    private void hideMessage() {
        message.setVisibility(View.GONE);
        cancelAnimation(messageAnimator);
    }

    /**
     * Alpha is set to 0 before showing, so the fade-in starts from invisible instead of flashing
     * the summary at full opacity.
     */
    void showTestResult(final AbstractPreviewLayer.Badge testResult) {
        summary.setAlpha(0);
        summary.setVisibility(View.VISIBLE);
        summaryBadge.setImageResource(testResult.testSummaryDrawableResId);

        summaryAnimator = animateFadeInFadeOut(summary, 5000, new Runnable() {
            @Override
            public void run() {
                summary.setVisibility(View.GONE);
                summaryAnimator = null;
            }
        });
    }

    View getRoot() {
        return root;
    }

    /**
     * Marks the preview as shown before the suggestions are set up, so logs are accepted from here
     * on.
     */
    final void startPreview(boolean showSuggestedElements, @NonNull final SuitestActivityHandler.LatestView latestRootView) {
        root.setVisibility(View.VISIBLE);
        isPreviewShown = true;
        initSuggestedElements(showSuggestedElements, latestRootView);
    }

    /**
     * When suggestions are off, clearSuggestionHighlights(null) removes every numbered highlighter
     * and also hides the pointer and the main highlighter.
     */
    void initSuggestedElements(boolean showSuggestedElements, final @NonNull SuitestActivityHandler.LatestView latestRootView) {
        if (showSuggestedElements) {
            Log.debug("Show suggested elements.");
            // Delay highlighting (put at the end of message queue), so preview elements will be drawn
            latestRootView.view.post(new Runnable() {
                @Override
                public void run() {
                    highlight(new FindSuggestedElements().find(latestRootView));
                }
            });
        } else {
            Log.debug("Hide suggested elements.");
            clearSuggestionHighlights(null);
        }
    }

    void stopPreview() {
        root.setVisibility(View.GONE);
        isPreviewShown = false;
    }

    /**
     * Only shows the root; unlike startPreview it does not enable logging or suggestions.
     */
    final void startRecording() {
        root.setVisibility(View.VISIBLE);
    }

    void stopRecording() {
        root.setVisibility(View.GONE);
    }

    /**
     * Hides highlighter and pointer
     */
    void clearHighlight() {
        pointer.setVisibility(View.GONE);
        highlighter.setVisibility(View.GONE);
    }

    /**
     * The pointer and the main highlighter are always hidden first. With null, every suggestion
     * highlighter is detached and the set is emptied. With a list, all of them stay attached:
     * those whose tag matches an entry are hidden and all others are shown. Tags are Integer
     * identity hashes compared through String.valueOf, so entries must be decimal strings such as
     * "12345".
     */
    void clearSuggestionHighlights(@Nullable List<String> toBeHidden) {
        clearHighlight();

        if (toBeHidden == null) {
            // remove them all
            for (View highlighter : temporaryHighlighters) {
                ViewGroup parent = (ViewGroup) highlighter.getParent();
                if (parent != null) {
                    parent.removeView(highlighter);
                }
            }
            temporaryHighlighters.clear();
        } else {
            // The labelled continue skips the VISIBLE line below once a highlighter has matched an
            // entry.
            viewLoop:
            for (View highlighter : temporaryHighlighters) {
                for (String identityHashToBeHidden : toBeHidden) {
                    if (identityHashToBeHidden.equals(String.valueOf(highlighter.getTag()))) {
                        highlighter.setVisibility(View.GONE);
                        continue viewLoop;

                    }
                }
                highlighter.setVisibility(View.VISIBLE);
            }
        }
    }

    void setPointerVisibility(int visibility) {
        pointer.setVisibility(visibility);
    }

    /**
     * Moves pointer to absolute coordinates
     */
    void movePointer(float x, float y) {
        pointer.setX(x);
        pointer.setY(y);
    }

    /**
     * Gets pointer absolute coordinates on screen. Pointer's coordinates at the left top corner.
     */
    PointF getPointerPosition() {
        return new PointF(pointer.getX(), pointer.getY());
    }

    /**
     * The view's tag must be a Gestures.DebugViewTag, which supplies the box size and its left and
     * top margins. Removal is posted on the container after hideAfter ms.
     */
    public void showView(final View view, int hideAfter) {
        final ViewGroup highlightersParent = root.findViewById(R.id.highlighters);
        Gestures.DebugViewTag tag = (Gestures.DebugViewTag) view.getTag();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(tag.width, tag.height);
        lp.leftMargin = tag.x;
        lp.topMargin = tag.y;

        highlightersParent.addView(view, lp);

        Log.debug("Show debug touch highlighter at " + tag.x + ";" + tag.y + ", size " + tag.width + ";" + tag.height);

        highlightersParent.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.debug("Remove debug touch highlighter.");
                highlightersParent.removeView(view);
            }
        }, hideAfter);
    }

    @SuppressLint("InflateParams")
    /*package*/ void highlight(Collection<ElementSuggestionResponse.Element> elements) {
        // An empty collection returns before anything is inflated or logged.
        if (elements.size() == 0) {
            return;
        }

        Log.debug("Highlight " + elements.size() + " elements.");

        // numberSize is 35 dp in pixels; with density 2.0 that is 70 px. Without a display it
        // stays 0, so no padding is added below.
        Display display = SuitestInstrumentalApplication.getDefaultDisplay();

        int numberSize = 0;

        if (display != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            numberSize = (int) (metrics.density * 35);
        } else {
            Log.error("Cannot determine number element size because display is null.");
        }

        int index = 0;

        ViewGroup highlightersParent = root.findViewById(R.id.highlighters);

        for (ElementSuggestionResponse.Element element : elements) {
            // With attachToRoot true, inflate returns the parent, so the new highlighter is
            // fetched as its last child.
            layoutInflater.inflate(R.layout.st_highlighter_suggested_elements, highlightersParent, true);

            final View newHighlighter = highlightersParent.getChildAt(highlightersParent.getChildCount() - 1);
            // The identity hash of the target view is the key that clearSuggestionHighlights
            // matches against.
            newHighlighter.setTag(System.identityHashCode(element.selectedView.view));

            // Keep highlighters to be able to hide them later
            temporaryHighlighters.add(newHighlighter);

            TextView text = newHighlighter.findViewById(R.id.number);
            ViewGroup highlighterView = newHighlighter.findViewById(R.id.cover);
            text.setText(String.valueOf(++index));

            // The private highlight sets the inner cover's size and its screen-relative margins,
            // and also hides any message.
            highlight(highlighterView, element.selectedView, false);

            // When the target is smaller than the number badge, the outer container is enlarged
            // and shifted back by half the extra space, and the cover is inset by that same half,
            // so it stays in place. Example: a 40×100 cover with numberSize 70 gives widthExtra
            // 30, a 70×100 container moved 15 px left, and the cover 15 px inside it.
            RelativeLayout.LayoutParams lpHighlighterView = (RelativeLayout.LayoutParams) highlighterView.getLayoutParams();

            int heightExtraSpace = 0;
            int widthExtraSpace = 0;

            if (lpHighlighterView.height < numberSize) {
                heightExtraSpace = numberSize - lpHighlighterView.height;
            }

            if (lpHighlighterView.width < numberSize) {
                widthExtraSpace = numberSize - lpHighlighterView.width;
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                lpHighlighterView.width + widthExtraSpace,
                lpHighlighterView.height + heightExtraSpace

            );
            lp.leftMargin = lpHighlighterView.leftMargin - widthExtraSpace / 2;
            lp.topMargin = lpHighlighterView.topMargin - heightExtraSpace / 2;

            newHighlighter.setLayoutParams(lp);

            // set number on top left corner - view is now centered
            lpHighlighterView.leftMargin = widthExtraSpace / 2;
            lpHighlighterView.topMargin = heightExtraSpace / 2;
        }
    }

    /**
     * Uses the shared main highlighter with a blue background. With moveMickey, the view is also
     * scrolled into sight and the pointer is centred on it.
     */
    void highlight(SelectedViewCrawler.SelectedView element, boolean moveMickey) {
        highlighter.setBackgroundResource(R.drawable.st_highlighter_bg_blue);
        highlight(highlighter, element, moveMickey);
    }

    /**
     * Returns silently when there is no current activity or the element has no view. Margins are
     * relative to the window's visible frame, so a view at screen y 300 under a frame top of 63
     * gets topMargin 237. The size is scaled by the parent scale, so a 200 px wide view under
     * parentScaleX 0.5 gives a 100 px box.
     */
    private void highlight(View highlighter, SelectedViewCrawler.SelectedView element, boolean moveMickey) {
        SuitestInstrumentalApplication application = SuitestInstrumentalApplication.getInstance();
        assert application != null;

        Activity activity = application.getCurrentActivity();

        if (activity == null) {
            return;
        }

        View view = element.view;

        if (view == null) {
            return;
        }

        Rect decorWindowFrame = new Rect();

        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(decorWindowFrame);

        Log.debug("decor window frame left: " + decorWindowFrame.left + ", top: " + decorWindowFrame.top);

        if (moveMickey) {
            // The view is asked to scroll into sight before being measured, and its location is
            // read afterwards, because scrolling may move it.
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        }

        int[] viewAbsoluteLocation = new int[2];
        view.getLocationOnScreen(viewAbsoluteLocation);

        highlighter.setVisibility(View.VISIBLE);

        int highlighterWidth = (int) (view.getWidth() * element.absValues.parentScaleX);
        int highlighterHeight = (int) (view.getHeight() * element.absValues.parentScaleY);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            highlighterWidth,
            highlighterHeight
        );

        Log.debug("highlight left: view screenLocation: " + viewAbsoluteLocation[0] + ", leftOffset: " + decorWindowFrame.left);

        lp.leftMargin = viewAbsoluteLocation[0] - decorWindowFrame.left;

        Log.debug("highlight top: view screenLocation: " + viewAbsoluteLocation[1] + ", topOffset: " + decorWindowFrame.top);

        lp.topMargin = viewAbsoluteLocation[1] - decorWindowFrame.top;

        highlighter.setLayoutParams(lp);

        // The pointer takes raw screen coordinates of the view's centre, not offset by the decor
        // frame as the highlighter margins are.
        if (moveMickey) {
            pointer.setX(viewAbsoluteLocation[0] + highlighterWidth / 2);
            pointer.setY(viewAbsoluteLocation[1] + highlighterHeight / 2);
        }

        // Any message shown over the overlay is hidden and its fade is cancelled.
        hideMessage();
    }

    /**
     * A null result gives a blue box with no badge that stays until cleared. PASSED gives green
     * with the passed icon, and any other badge gives red with the failed icon; with a result, the
     * box and badge hide after 1000 ms. The geometry comes from the XML element's width, height,
     * abs-left and abs-top attributes, not from a live view.
     */
    void highlightWithEvaluation(AbstractPreviewLayer.Badge result, Element srcElement) {
        if (result == null) {
            highlighter.setBackgroundResource(R.drawable.st_highlighter_bg_blue);
            highlighterBadge.setVisibility(View.GONE);
        } else {
            highlighter.setBackgroundResource(result == AbstractPreviewLayer.Badge.PASSED ? R.drawable.st_highlighter_bg_green : R.drawable.st_highlighter_bg_red);
            highlighterBadge.setImageResource(result == AbstractPreviewLayer.Badge.PASSED ? R.drawable.st_ic_passed : R.drawable.st_ic_failed);
            highlighterBadge.setVisibility(View.VISIBLE);
        }

        highlighter.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            XPathUtil.getIntAttributeFromElement(srcElement, GenerateXmlViewTree.Attribute.WIDTH),
            XPathUtil.getIntAttributeFromElement(srcElement, GenerateXmlViewTree.Attribute.HEIGHT)
        );

        lp.leftMargin = XPathUtil.getIntAttributeFromElement(srcElement, GenerateXmlViewTree.Attribute.ABS_LEFT);
        lp.topMargin = XPathUtil.getIntAttributeFromElement(srcElement, GenerateXmlViewTree.Attribute.ABS_TOP);

        highlighter.setLayoutParams(lp);

        if (result != null) {
            highlighter.postDelayed(new Runnable() {
                @Override
                public void run() {
                    highlighter.setVisibility(View.GONE);
                    highlighterBadge.setVisibility(View.GONE);
                }
            }, 1000);
        }

        hideMessage();
    }

    /**
     * Convert coordinates [0, 1] to absolute
     *
     * @param x X coordinates of relative position
     * @param y Y coordinates of relative position
     */
    Point relativeCoordinatesToAbsolute(double x, double y) {
        int width = root.getWidth();
        int height = root.getHeight();

        return new Point((int) (width * x), (int) (height * y));
    }

    /**
     * Same fade cycle as the summary, but held for 3000 ms, so about 4 s in all.
     */
    void showMessage(int imageResId, String text) {
        message.setAlpha(0);
        message.setVisibility(View.VISIBLE);

        messageBadge.setImageResource(imageResId);

        messageText.setText(text);

        messageAnimator = animateFadeInFadeOut(message, 3000, new Runnable() {
            @Override
            public void run() {
                message.setVisibility(View.GONE);
                messageAnimator = null;
            }
        });
    }

}
