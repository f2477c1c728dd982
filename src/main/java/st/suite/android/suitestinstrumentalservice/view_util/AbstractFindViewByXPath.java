/*
 * Looks for the view whose generated XPath equals a target string, choosing a zero-based
 * occurrence when several views share that path. It crawls with XPath generation on and counts
 * each hit in crawl order, which the isReverse constructor can change. It stops at the
 * requiredIndex-th hit and records that view together with its AbsValues. If there are fewer hits,
 * or run has not been called, both results stay null.
 */
package st.suite.android.suitestinstrumentalservice.view_util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import st.suite.android.suitestinstrumentalservice.SuitestActivityHandler;

public class AbstractFindViewByXPath extends AbstractViewCrawler<View, AbstractFindViewByXPath> {

    private final String xPath;
    @Nullable
    private View found;

    /**
    index of the matching view to return when there are multiple hits. 0 targets the first match.
     */
    private final int requiredIndex;
    /**
     * Counts the matches skipped so far. It stops growing once the target match is reached.
     */
    private int foundCounter;

    @Nullable
    private AbsValues foundAbsValues;


    protected AbstractFindViewByXPath(@Nullable SuitestActivityHandler.LatestView view, String xPath, int requiredIndex) {
        // XPath generation must be on, so that onNewChild receives a path to compare.
        super(view, true);
        this.xPath = xPath;
        this.requiredIndex = requiredIndex;
    }

    AbstractFindViewByXPath(@Nullable SuitestActivityHandler.LatestView view, String xPath, int requiredIndex, boolean isReverse) {
        super(view, true, isReverse);
        this.xPath = xPath;
        this.requiredIndex = requiredIndex;
    }

    @Override
    @Nullable
    public View getResult() {
        return found;
    }

    @Nullable
    public AbsValues getFoundAbsValues() {
        return foundAbsValues;
    }

    @Override
    public AbstractFindViewByXPath run() {
        crawlViewTree();
        return this;
    }

    @Override
    @NonNull
    protected CrawlResponseItem onNewChild(final View child, @Nullable String xPath, final AbsValues absValues, @Nullable CrawlResponseItem parentResponse) {
        final CrawlResponseItem response = new CrawlResponseItem();
        // determine ASAP whether the whole crawling process should be finished
        response.isFinished = onNewChild(child, xPath, absValues);
        // Setting isFinished stops the crawl, so found holds the first accepted match only.
        if (response.isFinished) {
            found = child;
            this.foundAbsValues = absValues;
        }

        return response;
    }

    // return 'true' if desired child to be found was found.
    public boolean onNewChild(final View child, @Nullable String currentElementXPath, AbsValues absValues) {
        // check validness of child by xPath attribute
        if (xPath.equals(currentElementXPath)) {
            // For example, with requiredIndex 2 the first match moves the counter from 0 to 1, the
            // second from 1 to 2, and the third sees 2 == 2 and returns true.
            if (foundCounter == requiredIndex) {
                return true;
            } else {
                foundCounter++;
            }
        }
        return false;
    }
}
