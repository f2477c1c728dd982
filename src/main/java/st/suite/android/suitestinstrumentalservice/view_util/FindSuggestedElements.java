/*
 * Collects suggestion candidates: leaf views that have an id and are visible on screen, in crawl
 * order. find runs a one-off crawler whose onNewChild hook records matches without ever stopping
 * the walk, so every node is visited.
 */
package st.suite.android.suitestinstrumentalservice.view_util;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashSet;
import java.util.Set;

import st.suite.android.suitestinstrumentalservice.SuitestActivityHandler;
import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.suitestinstrumentalservice.communication.model.response.ElementSuggestionResponse;

public class FindSuggestedElements {

    private final int displayWidth;
    private final int displayHeight;

    public FindSuggestedElements() {
        // The screen size is read once here; isVisible uses these values for every later call.
        final DisplayMetrics displayMetrics = SuitestInstrumentalApplication.getScreenSize();
        displayWidth = displayMetrics.widthPixels;
        displayHeight = displayMetrics.heightPixels;
    }

    public Set<ElementSuggestionResponse.Element> find(@Nullable SuitestActivityHandler.LatestView rootView) {
        final Set<ElementSuggestionResponse.Element> suggestedElements = new LinkedHashSet<>();
        // isReverse is false, so children are visited first to last, and the base class turns on
        // XPath generation, so each candidate gets its path.
        new AbstractSelectedViewCrawler(rootView, false) {
            @Override
            @NonNull
            protected CrawlResponseItem onNewChild(View child, String xPath, AbsValues absValues, @Nullable CrawlResponseItem parentResponse) {
                final String viewId = Util.getIdOfView(child);
                if (viewId != null && !(child instanceof ViewGroup) && isVisible(child)) {
                    SelectedViewCrawler.SelectedView selectedView = createSelectedView(child, xPath, absValues);
                    // The LinkedHashSet keeps first-seen order and drops elements that compare
                    // equal.
                    suggestedElements.add(new ElementSuggestionResponse.Element(Util.getUniqueViewId(child), Util.getNodeName(child), xPath, selectedView));
                }
                // The default response is neither satisfied nor finished, so no part of the tree
                // is skipped.
                return super.onNewChild(child, xPath, absValues, parentResponse);
            }

            @Override
            public Object run() {
                crawlViewTree();
                return this;
            }
        }.run();
        return suggestedElements;
    }

    private boolean isVisible(View view) {
        if (view == null) {
            return false;
        }
        if (!view.isShown()) {
            return false;
        }
        final Rect actualPosition = new Rect();
        // Fills actualPosition with the part of the view not clipped by its ancestors; intersect
        // then reports whether that part overlaps the screen rectangle.
        view.getGlobalVisibleRect(actualPosition);
        final Rect screen = new Rect(0, 0, displayWidth, displayHeight);
        return actualPosition.intersect(screen);
    }
}
