/*
 * Finds one view whose System.identityHashCode equals a numeric id, or a synthetic structure node
 * whose _id equals it, and stops the whole crawl at the first match. The id string is parsed in
 * the constructor, so non-numeric input throws NumberFormatException there.
 */
package st.suite.android.suitestinstrumentalservice.view_util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import st.suite.android.suitestinstrumentalservice.SuitestActivityHandler;
import st.suite.android.suitestinstrumentalservice.communication.model.response.AdminCommandStructureResponse;

class FindViewByIdCrawler extends AbstractSelectedViewCrawler<FindViewByIdCrawler> {

    private final int viewId;
    @Nullable
    private SelectedViewCrawler.SelectedView result;

    FindViewByIdCrawler(@Nullable SuitestActivityHandler.LatestView view, @NonNull String viewId) {
        super(view, false);
        this.viewId = Integer.parseInt(viewId);
    }

    @Override
    public FindViewByIdCrawler run() {
        crawlViewTree();
        return this;
    }

    @Override
    @NonNull
    protected CrawlResponseItem onNewChild(View child, String xPath, AbsValues absValues, @Nullable CrawlResponseItem parentResponse) {
        if (System.identityHashCode(child) == viewId) {
            result = createSelectedView(child, xPath, absValues);
            // A finished response skips this subtree, the later siblings and all pending end
            // hooks.
            return new CrawlResponseItem().setFinished(true);
        }
        return super.onNewChild(child, xPath, absValues, parentResponse);
    }

    @Override
    @NonNull
    protected CrawlResponseItem onNewChild(AdminCommandStructureResponse.StructureItem child, @Nullable String xPath, AbsValues absValues, @Nullable CrawlResponseItem parentResponse) {
        if (Integer.parseInt(child._id) == viewId) {
            // Synthetic nodes have no View, so the result carries only the path and position.
            result = createSelectedView(xPath, absValues);
            return new CrawlResponseItem().setFinished(true);
        }
        return super.onNewChild(child, xPath, absValues, parentResponse);
    }

    @Nullable
    @Override
    public SelectedViewCrawler.SelectedView getResult() {
        // Returns the match recorded by this class's hooks, or null when nothing matched.
        return result;
    }
}
