package st.suite.android.suitestinstrumentalservice.view_util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import st.suite.android.suitestinstrumentalservice.SuitestActivityHandler;

/**
 * Simple Abstract provides the way to get certain View instance within root view.
 * <p/>
 * Here is example of implementation:<br>
 * new AbstractFindView(root) {<br>
 * &nbsp;&nbsp;&nbsp;@Override public boolean onNewChild(View child) {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;return (child instanceof ProgressBar);<br>
 * &nbsp;&nbsp;}<br>
 * }
 */
public abstract class AbstractFindView<RESULT extends View> extends AbstractViewCrawler<RESULT, AbstractFindView> {

    /*
        Current result of crawling.
     */
    private RESULT result;

    /**
     * The given view becomes the crawl root. XPath generation stays off because the predicate only
     * receives the View.
     */
    AbstractFindView(View view) {
        super(new SuitestActivityHandler.LatestView(view), false);
    }

    @Override
    public AbstractFindView<RESULT> run() {
        crawlViewTree();
        return this;
    }

    @Override
    @NonNull
    protected CrawlResponseItem onNewChild(final View child, @Nullable String xPath, AbsValues absValues, @Nullable CrawlResponseItem parentResponse) {
        final CrawlResponseItem response = new CrawlResponseItem();
        response.isFinished = onNewChild(child);
        if (response.isFinished) {
            // This cast is unchecked. The predicate must return true only for views of type
            // RESULT, otherwise a ClassCastException appears where the result is used.
            result = (RESULT) child;
        }

        return response;
    }

    /*
        Called on each new view to determine whether we have desired result or not
        @returns true to stop crawling
     */
    public abstract boolean onNewChild(final View child);

    /**
     * Null until a child matches.
     */
    @Override
    public RESULT getResult() {
        return result;
    }
}
