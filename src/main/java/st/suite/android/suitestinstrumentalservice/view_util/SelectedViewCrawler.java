/*
 * Finds the view under a point by crawling the latest root view tree through the hooks of its base
 * crawler. onNewChild records each visible view whose bounds contain (x, y) and links it to its
 * parent if that parent was already recorded; onViewVisibilityIndexKnown then gives each recorded
 * view its visibility index and files it in a sorted map. run picks as result the childless
 * recorded view with the lowest index, and getLower, getHigher and updateResult let callers step
 * to neighbouring indices.
 */
package st.suite.android.suitestinstrumentalservice.view_util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import st.suite.android.suitestinstrumentalservice.SuitestActivityHandler;
import st.suite.android.suitestinstrumentalservice.util.Log;

public class SelectedViewCrawler extends AbstractSelectedViewCrawler<SelectedViewCrawler> {

    /**
     * Keyed by the view itself, so a child can look up its parent's entry.
     */
    private final Map<View, SelectedView> allIntersectingViews = new HashMap<>();
    /**
     * Sorted by visibility index; a second view with the same index replaces the first.
     */
    private final TreeMap<Integer, SelectedView> allIntersectingViewsZIndex = new TreeMap<>();
    private final float x;
    private final float y;

    SelectedViewCrawler(@Nullable SuitestActivityHandler.LatestView latestRootView, float x, float y) {
        super(latestRootView, true);

        this.x = x;
        this.y = y;

        Log.debug("SelectedView coordinates x: " + x + ", y: " + y);
    }

    /**
     * -1 marks "nothing chosen yet". Only views with no recorded child are candidates, and a
     * strict < keeps the first of equal indices. Example: leaves with indices 7, 3 and 5 give the
     * one with 3. With no intersecting leaf, result is not set here.
     */
    @Override
    public SelectedViewCrawler run() {
        crawlViewTree();

        int lowestVisibilityIndex = -1;

        for (SelectedView view : allIntersectingViews.values()) {
            Log.debug("Intersecting view: " + view.view.getClass().getName() + ", xpath: " + view.xPath + ", visibilityIndex: " + view.visibilityIndex);

            if (view.visibilityIndex < lowestVisibilityIndex || lowestVisibilityIndex == -1) {
                // search for the innermost view with the lowest visibility index
                if (view.child == null) {
                    lowestVisibilityIndex = view.visibilityIndex;
                    result = view;
                }
            }
        }

        return this;
    }

    @NonNull
    @Override
    protected CrawlResponseItem onNewChild(final View mainView, String xPath, AbsValues absValues, @Nullable CrawlResponseItem parentResponse) {
        // Non-visible views are neither recorded nor linked.
        if (!Util.ViewVisibility.VISIBLE.name().toLowerCase().equals(Util.getVisibilityOfView(mainView))) {
            return new CrawlResponseItem(false);
        }

        boolean inside = isInside(mainView, x, y);

        if (inside) {
            SelectedView selectedView = createSelectedView(mainView, xPath, absValues);

            allIntersectingViews.put(mainView, selectedView);

            Log.debug("onNewChild() - main view: " + mainView.getClass().getName());

            // find and set parent
            if (mainView.getParent() != null && mainView.getParent() instanceof View) {
                View parent = (View) mainView.getParent();

                Log.debug("onNewChild() - parent found: " + parent.getClass().getName());

                // The parent is found only if it was visited and recorded before this child.
                SelectedView parentView = allIntersectingViews.get(parent);

                if (parentView != null) {
                    selectedView.parent = parentView;

                    // Only the first intersecting child becomes the parent's child; later siblings
                    // still point to the parent, but the parent is not linked to them.
                    if (parentView.child == null) {
                        // set child of the parent element
                        Log.debug("onNewChild() - parent set child");
                        parentView.child = selectedView;
                    }
                }
            }
        }

        return new CrawlResponseItem(false);
    }

    @Override
    protected void onViewVisibilityIndexKnown(View mainView, int viewIndex) {
        // Only views already recorded as intersecting get an index and a map entry.
        if (Util.ViewVisibility.VISIBLE.name().toLowerCase().equals(Util.getVisibilityOfView(mainView))) {
            SelectedView selectedView = allIntersectingViews.get(mainView);

            if (selectedView != null) {
                selectedView.visibilityIndex = viewIndex;
                allIntersectingViewsZIndex.put(viewIndex, selectedView);
            }
        }
    }

    /**
     * Strictly lower or higher index; null when no such entry exists.
     */
    Map.Entry<Integer, SelectedView> getLower(int visibilityIndex) {
        return allIntersectingViewsZIndex.lowerEntry(visibilityIndex);
    }

    Map.Entry<Integer, SelectedView> getHigher(int visibilityIndex) {
        return allIntersectingViewsZIndex.higherEntry(visibilityIndex);
    }

    void updateResult(SelectedView result) {
        this.result = result;
    }

    public static class SelectedView {
        SelectedView parent;
        SelectedView child;
        int visibilityIndex;
        public AbsValues absValues;

        @Nullable
        public View view;
        public String xPath;
    }

}
