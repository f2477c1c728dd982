package st.suite.android.suitestinstrumentalservice.view_util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import st.suite.android.suitestinstrumentalservice.SuitestActivityHandler;

/**
 * <p>Abstract crawler with built in logic for stopping crawling process.
 * All derived classes must implement 'boolean onNewChild(View ... ' method to determine whether it was already found and
 * no further searching required.</p>
 * <br>
 * <i>Example implementation:</i><br>
 * <pre>
 *     int viewId;
 *     AbstractCustomViewCrawler viewCrawler = new AbstractCustomViewCrawler(SuitestActivityHandler.getInstance().getLatest(), true) {
 *          public boolean onNewChild(View child, String currentElementXPath, AbstractViewCrawler.AbsValues absValues) {
 *              return child.getId() == viewId;
 *          }
 *     }.run();
 *
 *     boolean found = viewCrawler.getResult();
 * </pre>
 *
 */

public abstract class AbstractCustomViewCrawler extends AbstractViewCrawler<Boolean, AbstractCustomViewCrawler> {

    /*
        Stores result.
     */
    private boolean found;

    /**
     * Public entry point. The package-private variant below also controls crawl direction.
     */
    protected AbstractCustomViewCrawler(@Nullable SuitestActivityHandler.LatestView view, boolean generateXPath) {
        super(view, generateXPath);
    }

    AbstractCustomViewCrawler(@Nullable SuitestActivityHandler.LatestView view, boolean generateXPath, boolean isReverse) {
        super(view, generateXPath, isReverse);
    }

    /**
     * Overwritten for every visited child, so it holds the outcome of the last child checked. It
     * is false when nothing matched.
     */
    @Override
    public Boolean getResult() {
        return found;
    }

    @Override
    public AbstractCustomViewCrawler run() {
        crawlViewTree();
        return this;
    }

    @Override
    @NonNull
    protected CrawlResponseItem onNewChild(final View child, @Nullable String xPath, AbsValues absValues, @Nullable CrawlResponseItem parentResponse) {
        final CrawlResponseItem response = new CrawlResponseItem();
        // let 'true' stop crawling
        found = response.isFinished = onNewChild(child, xPath, absValues);

        return response;
    }

    // return 'true' if desired child to be found was found.
    public abstract boolean onNewChild(final View child, @Nullable String currentElementXPath, AbsValues absValues);
}
