/*
 * Walks an activity's view hierarchy depth-first and reports each node to subclass hooks, always
 * with absolute position and scale and optionally with a generated XPath. crawlViewTree() starts
 * the walk. crawlViewTreeItem reports a node through onNewChild, stores its accumulated position
 * and scale in the returned CrawlResponseItem, and then recurses through the private crawlViewTree
 * overload, which passes that response down as each child's parent. Hooks steer the walk with the
 * response flags: isSatisfied skips the remaining siblings, and isFinished stops the whole crawl.
 * After each subtree onNewChildEnd fires, and onViewVisibilityIndexKnown receives a post-order
 * counter shared across the walk.
 */
package st.suite.android.suitestinstrumentalservice.view_util;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import st.suite.android.suitestinstrumentalservice.SuitestActivityHandler;
import st.suite.android.suitestinstrumentalservice.communication.model.response.AdminCommandStructureResponse;

public abstract class AbstractViewCrawler<RESULT, SELF> implements ViewUtilInterface<RESULT, SELF> {

    @Nullable
    private final SuitestActivityHandler.LatestView latestView;
    /**
     * When true, children are visited from the last index down to the first.
     */
    private final boolean isReverse;
    private final boolean generateXPath;
    /**
     * Post-order counter: a node is numbered only after its visited children, so the first leaf
     * reached gets 1.
     */
    private int visibilityIndex;

    AbstractViewCrawler(@Nullable SuitestActivityHandler.LatestView view, boolean generateXPath) {
        this.latestView = view;
        this.generateXPath = generateXPath;
        this.isReverse = false;
    }

    AbstractViewCrawler(@Nullable SuitestActivityHandler.LatestView view, boolean generateXPath, boolean isReverse) {
        this.latestView = view;
        this.generateXPath = generateXPath;
        this.isReverse = isReverse;
    }

    @Override
    public abstract RESULT getResult();

    @Override
    public abstract SELF run();

    static class CrawlResponseItem {

        /**
         * When true, the parent loop skips this node's remaining siblings, but the node's own
         * subtree has already been crawled and the crawl continues above the parent.
         */
        boolean isSatisfied;
        /**
         * Set it to true to stop the whole view crawling, possibly when the searched view is found.
         */
        boolean isFinished;
        /**
         * The view has x coordinate on the screen.
         */
        int absX;
        /**
         * The view has y coordinate on the screen.
         */
        int absY;
        /**
         * The view has x scale calculated with all his ancestors' scale factor.
         */
        float absScaleX = 1;
        /**
         * The view has y scale calculated with all his ancestors' scale factor.
         */
        float absScaleY = 1;
        /**
         * Lets a child's hook reach its parent's structure node through parentResponse.
         */
        @Nullable
        AdminCommandStructureResponse.StructureItem structureItem;

        CrawlResponseItem() {
        }

        CrawlResponseItem(boolean isSatisfied) {
            this.isSatisfied = isSatisfied;
        }

        CrawlResponseItem(boolean isSatisfied, @NonNull AdminCommandStructureResponse.StructureItem structureItem) {
            this.isSatisfied = isSatisfied;
            this.structureItem = structureItem;
        }

        CrawlResponseItem setFinished(boolean val) {
            isFinished = val;
            return this;
        }
    }

    /**
     * Does nothing when no latest view is known; without fragments, the latest view is the single
     * top node and is reported with no parent.
     */
    final void crawlViewTree() {
        if (latestView == null) {
            return;
        }
        if (latestView.hasFragments()) {
            // Synthetic ids are 1000000 for the root and 1000001, 1000002 and so on for the
            // fragment nodes, in the map's iteration order.
            int rootId = 1_000_000;
            AdminCommandStructureResponse.StructureItem structureItem =
                    new AdminCommandStructureResponse.StructureItem(AdminCommandStructureResponse.NODE_TYPE_ELEMENT, "Root", String.valueOf(rootId));
            // The fake root's response keeps position 0,0 and scale 1, so the nodes below it start
            // from that origin.
            CrawlResponseItem fakeRoot = onNewChild(structureItem, "//", new AbsValues(), null);
            crawlViewTreeItem(latestView.view, generateXPath ? new XPathHelper() : null, null, fakeRoot);
            int i = 0;
            for (View fragment : latestView.getFragments().values()) {
                int fragmentId = rootId + i + 1;
                AdminCommandStructureResponse.StructureItem fragmentStructureItem =
                        new AdminCommandStructureResponse.StructureItem(AdminCommandStructureResponse.NODE_TYPE_ELEMENT, "ShadowFragment" + st.suite.android.suitestinstrumentalservice.util.Util.abcBase26(i).toUpperCase(), String.valueOf(fragmentId));
                CrawlResponseItem shadowRoot = onNewChild(fragmentStructureItem, "//Root/", new AbsValues(), fakeRoot);
                // This calls crawlViewTree, not crawlViewTreeItem, so the fragment view itself is
                // not reported. Its children attach to the shadow node, and the fresh XPathHelper
                // makes their paths start at those children.
                crawlViewTree(fragment, generateXPath ? new XPathHelper() : null, shadowRoot);
                onNewChildEnd(fragmentStructureItem);
                i++;
            }
            onNewChildEnd(structureItem);
        } else {
            crawlViewTreeItem(latestView.view, generateXPath ? new XPathHelper() : null, null, null);
        }
    }

    /**
     * @return false if the whole crawling has to stop, otherwise true.
     */
    private boolean crawlViewTree(View view, @Nullable XPathHelper parentXPathHelper, @Nullable CrawlResponseItem parentResponse) {
        boolean goForward;
        if (view instanceof ViewGroup) {
            if (((ViewGroup) view).getChildCount() == 0) {
                onViewVisibilityIndexKnown(view, ++visibilityIndex);
                return true;
            }
            // Only when XPaths are built, the children are grouped by node name and each gets a
            // 1-based position among same-named siblings. For children TextView, Button, TextView
            // the groups are TextView {first:1, second:2} and Button {button:1}, so each TextView
            // later sees a counter of 2 and the Button a counter of 1.
            Map<String, Map<View, Integer>> siblings = null;
            if (parentXPathHelper != null) {
                siblings = new HashMap<>();
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View child = ((ViewGroup) view).getChildAt(i);
                    String tag = Util.getNodeName(child);
                    Map<View, Integer> map;
                    int counter;
                    if (siblings.containsKey(tag)) {
                        map = siblings.get(tag);
                        counter = map.size() + 1;
                    } else {
                        map = new HashMap<>();
                        counter = 1;
                    }
                    map.put(child, counter);
                    siblings.put(tag, map);
                }
            }
            // The do-while needs no empty check, because the group has at least one child here.
            int i = isReverse ? ((ViewGroup) view).getChildCount() - 1 : 0;
            do {
                CrawlResponseItem response =
                        crawlViewTreeItem(((ViewGroup) view).getChildAt(i),
                                parentXPathHelper == null ? null : new XPathHelper(parentXPathHelper.absolutePath),
                                siblings,
                                parentResponse);
                // Returning false makes the caller's crawlViewTreeItem mark its own response
                // finished, and this repeats up to the top.
                if (response.isFinished) {
                    return false;
                } else if (response.isSatisfied) {
                    break;
                } else {
                    if (isReverse) {
                        i--;
                        goForward = i > -1;
                    } else {
                        i++;
                        goForward = i < ((ViewGroup) view).getChildCount();
                    }
                }
            } while (goForward);
        }
        // Reached for leaves, after the child loop and after a satisfied child, but not once the
        // crawl has finished.
        onViewVisibilityIndexKnown(view, ++visibilityIndex);
        return true;
    }

    private static class XPathHelper {

        /**
         * Layout names, compared in lower case, that are dropped from a path once a nearer segment
         * has been written.
         */
        private static final Set<String> omittableViews;

        static {
            Set<String> omittableViewSet = new HashSet<>();
            omittableViewSet.add("relativelayout");
            omittableViewSet.add("linearlayout");
            omittableViewSet.add("framelayout");
            omittableViews = omittableViewSet;
        }

        List<Element> absolutePath = new ArrayList<>();

        class Element {

            String id;
            String name;
            /**
             * Stored as text; it is "0" when no sibling data was passed, as for top nodes.
             */
            String sameTagSiblingsIndex;
            /**
             * Count of same-named siblings, this element included; above 1 the index is written
             * into the path.
             */
            int sameTagSiblingsCounter;

            Element(String id, String name, String sameTagSiblingsIndex, int sameTagSiblingsCounter) {
                this.id = id;
                this.name = name;
                this.sameTagSiblingsIndex = sameTagSiblingsIndex;
                this.sameTagSiblingsCounter = sameTagSiblingsCounter;
            }
        }

        XPathHelper() {
        }

        XPathHelper(List<Element> absolutePath) {
            this.absolutePath.addAll(absolutePath);
        }

        void addElement(String id, String name, int sameTagSiblingsIndex, int sameTagSiblingsCounter) {
            absolutePath.add(new Element(id, name, String.valueOf(sameTagSiblingsIndex), sameTagSiblingsCounter));
        }

        String getFinalXPath() {
            return new XPathBuilder().getFinalXPath(absolutePath);
        }

        private static class XPathBuilder {

            /**
             * Set when an element is skipped, so the next written ancestor segment ends with an
             * extra '/' and produces a '//' gap.
             */
            boolean previousElementOmitted = false;

            /**
             * Walks from the current view up to the top, inserting each kept segment right after
             * the leading '/', so the nearest element ends up last and the result starts with
             * '//'. For [ListView, LinearLayout, TextView] with no ids and no same-named siblings:
             * TextView gives "//TextView", LinearLayout is skipped, and ListView is inserted as
             * "/ListView/", giving "//ListView//TextView".
             */
            private String getFinalXPath(List<Element> absolutePath) {
                int addedToFinalXPath = 0;
                boolean foundElementWithSiblings = false;
                boolean foundElementWithId = false;
                StringBuilder xPath = new StringBuilder("/");
                for (int i = absolutePath.size() - 1; i >= 0; i--) {
                    Element currentElement = absolutePath.get(i);
                    StringBuilder currentElementXPath = new StringBuilder("/");
                    // Only the nearest element that has an id is addressed by it; ancestors with
                    // ids fall through to the other rules.
                    if (!foundElementWithId && currentElement.id != null) {
                        // Element has an ID, address it by its ID attribute
                        currentElementXPath
                                .append(currentElement.name).append("[@")
                                .append(GenerateXmlViewTree.Attribute.ID.xml())
                                .append("=\"").append(currentElement.id).append("\"]");
                        foundElementWithId = true;
                    } else if (currentElement.sameTagSiblingsCounter > 1) {
                        // Element has sibling which is the same type
                        foundElementWithSiblings = true;
                        currentElementXPath.append(currentElement.name); // add element
                        currentElementXPath.append("[").append(currentElement.sameTagSiblingsIndex).append("]"); // add index in list
                    } else if (addedToFinalXPath != 0 && (omittableViews.contains(currentElement.name.toLowerCase()) || foundElementWithSiblings)) {
                        // It's not a significant information, so wouldn't be added to the node path
                        // BUT don't forget to mark it, because if it isn't the last element, need to knot with '/'
                        previousElementOmitted = true;
                        // The first element examined is never skipped, since addedToFinalXPath is
                        // still 0. Once an element with same-named siblings is written, every
                        // ancestor without an id or its own same-named siblings is skipped.
                        continue;
                    } else {
                        // Add element to the tree path
                        // The element has no sibling, so we shouldn't define an index for it
                        currentElementXPath.append(currentElement.name);
                    }
                    addedToFinalXPath++;
                    insertToFinalXPath(xPath, currentElementXPath);
                }
                return xPath.toString();
            }

            /**
             * If something was skipped just below, closing the segment with '/' makes the join
             * '//', which XPath reads as any depth.
             */
            private void insertToFinalXPath(StringBuilder xPath, StringBuilder currentElementXPath) {
                if (previousElementOmitted) {
                    currentElementXPath.append("/"); // We "jump" an element, so should be closed
                }
                xPath.insert(1, currentElementXPath.toString());
                previousElementOmitted = false;
            }
        }
    }

    protected void onViewVisibilityIndexKnown(View view, int visibilityIndex) {
    }

    /**
     * @return response, with FALSE, if the searched view is not among the childs.
     */
    @NonNull
    protected CrawlResponseItem onNewChild(View child, @Nullable String xPath, AbsValues absValues, @Nullable CrawlResponseItem parentResponse) {
        // The default is a fresh response that is neither satisfied nor finished, so the whole
        // tree is visited and the crawler can write position data into it.
        return new CrawlResponseItem(false);
    }

    /**
     * @return response, with FALSE, if the searched view is not among the childs.
     */
    @NonNull
    protected CrawlResponseItem onNewChild(AdminCommandStructureResponse.StructureItem child, @Nullable String xPath, AbsValues absValues, @Nullable CrawlResponseItem parentResponse) {
        return new CrawlResponseItem(false);
    }

    /**
     * Called when the crawling of the child's subtree finished.
     */
    protected void onNewChildEnd(View child) {
    }

    /**
     * Called when the crawling of the child's subtree finished.
     */
    protected void onNewChildEnd(AdminCommandStructureResponse.StructureItem child) {
    }

    /**
     * Appends the view to the path and builds its XPath, computes absolute values from the parent
     * response, calls onNewChild, and then crawls the subtree. Top nodes get null siblings, so
     * their index and counter are 0.
     */
    private CrawlResponseItem crawlViewTreeItem(View view, @Nullable XPathHelper xPathHelper, @Nullable Map<String, Map<View, Integer>> siblings, @Nullable CrawlResponseItem parentResponse) {
        String newXPath = null;
        if (xPathHelper != null) {
            String tag = Util.getNodeName(view);
            xPathHelper.addElement(Util.getIdOfView(view), tag,
                    siblings == null ? 0 : siblings.get(tag).get(view),
                    siblings == null ? 0 : siblings.get(tag).size());
            newXPath = xPathHelper.getFinalXPath();
        }
        AbsValues absValues = new AbsValues(view, parentResponse);
        CrawlResponseItem response = onNewChild(view, newXPath, absValues, parentResponse);
        // These are written after the hook returns, so the hook sees them only through absValues,
        // while the children read them via parentResponse.
        response.absX = absValues.left;
        response.absY = absValues.top;
        // Scale multiplies down the tree: a view at 0.5 inside a parent at 0.5 gets 0.25.
        response.absScaleX = absValues.parentScaleX * view.getScaleX();
        response.absScaleY = absValues.parentScaleY * view.getScaleY();
        // A finished node's subtree is not crawled and its end hook does not fire.
        if (response.isFinished) {
            return response;
        }
        if (!crawlViewTree(view, xPathHelper, response)) {
            // Once the crawl has finished, no ancestor's end hook fires either.
            response.isFinished = true;
            return response;
        }
        onNewChildEnd(view);
        return response;
    }

    public static class AbsValues {

        /**
         * Absolute left position of the view.
         */
        int left;
        /**
         * Absolute top position of the view.
         */
        int top;
        float parentScaleX = 1;
        float parentScaleY = 1;

        AbsValues() {
        }

        /**
         * Without a parent, the view's own x and y are used. With one, the offset is scaled by the
         * parent's accumulated scale and added to the parent's absolute values, but a zero or
         * negative offset adds nothing. Example: with parent absX 100 and absScaleX 0.5, view x 40
         * gives 120 and x -10 gives 100. The int cast truncates.
         */
        AbsValues(View view, @Nullable CrawlResponseItem parentResponse) {
            left = (int) view.getX();
            top = (int) view.getY();
            if (parentResponse != null) {
                parentScaleX = parentResponse.absScaleX;
                parentScaleY = parentResponse.absScaleY;
                left = (parentResponse.absX);
                if (view.getX() > 0) {
                    left = (parentResponse.absX) + (int) (parentResponse.absScaleX * view.getX());
                }
                top = parentResponse.absY;
                if (view.getY() > 0) {
                    top = parentResponse.absY + (int) (parentResponse.absScaleY * view.getY());
                }
            }
        }

        public int getLeft() {
            return left;
        }

        public int getTop() {
            return top;
        }
    }

    /**
     * Uses screen coordinates with the unscaled width and height; RectF.contains includes the left
     * and top edges but excludes the right and bottom edges.
     */
    final boolean isInside(View v, float x, float y) {
        int[] outLocation = new int[2];
        v.getLocationOnScreen(outLocation);
        final int left = outLocation[0];
        final int top = outLocation[1];
        RectF viewRect = new RectF(left, top, left + v.getWidth(), top + v.getHeight());
        return viewRect.contains(x, y);
    }
}
