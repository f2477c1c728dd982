/*
 * Rebuilds the view hierarchy as a tree of StructureItem nodes, crawling everything without
 * XPaths. Each onNewChild call attaches the new node to the node of its parent response, and the
 * parentless node becomes the root. getResult wraps that root in a one-element list. With
 * fragments, the root is the synthetic Root node, with the main view and the ShadowFragment nodes
 * beneath it.
 */
package st.suite.android.suitestinstrumentalservice.view_util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import st.suite.android.suitestinstrumentalservice.SuitestActivityHandler;
import st.suite.android.suitestinstrumentalservice.communication.model.response.AdminCommandStructureResponse;
import st.suite.android.suitestinstrumentalservice.util.Log;

public class ActivityViewStructureCrawler extends AbstractViewCrawler<List<AdminCommandStructureResponse.StructureItem>, ActivityViewStructureCrawler> {

    @Nullable
    private AdminCommandStructureResponse.StructureItem rootStructureItem;

    public ActivityViewStructureCrawler(@Nullable SuitestActivityHandler.LatestView root) {
        super(root, false);
    }

    @Override
    public List<AdminCommandStructureResponse.StructureItem> getResult() {
        final List<AdminCommandStructureResponse.StructureItem> result = new ArrayList<>();
        // The list holds null when the crawl has not run or had no latest view.
        result.add(rootStructureItem);
        return result;
    }

    @Override
    public ActivityViewStructureCrawler run() {
        crawlViewTree();
        return this;
    }

    @Override
    @NonNull
    protected CrawlResponseItem onNewChild(View child, String xPath, AbsValues absValues, @Nullable CrawlResponseItem parentResponse) {
        // Views are converted first and then take the structure-node path below, so both kinds of
        // node attach the same way.
        AdminCommandStructureResponse.StructureItem structureItem = viewToStructureItem(child);
        return onNewChild(structureItem, xPath, absValues, parentResponse);
    }

    @Override
    @NonNull
    protected CrawlResponseItem onNewChild(AdminCommandStructureResponse.StructureItem structureItem, @Nullable String xPath, AbsValues absValues, @Nullable CrawlResponseItem parentResponse) {
        if (parentResponse != null) {
            if (parentResponse.structureItem == null) {
                // Every response returned here carries its node, so within this crawler a parent
                // always has one.
                throw new RuntimeException("Parent view missing in parent response.");
            }
            final AdminCommandStructureResponse.StructureItem parentStructureItem = parentResponse.structureItem;
            // Children lists are created on first use, so leaves keep children null.
            if (parentStructureItem.children == null) {
                parentStructureItem.children = new ArrayList<>();
            }
            parentStructureItem.children.add(structureItem);
        } else {
            Log.debug("New root structure item : " + structureItem);
            rootStructureItem = structureItem;
        }
        return new CrawlResponseItem(false, structureItem);
    }

    private AdminCommandStructureResponse.StructureItem viewToStructureItem(View view) {
        return new AdminCommandStructureResponse.StructureItem(view);
    }
}
