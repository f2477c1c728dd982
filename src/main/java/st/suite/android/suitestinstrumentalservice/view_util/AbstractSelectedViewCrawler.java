/*
 * Base for crawlers whose result is one SelectedView. It always asks the parent crawler to build
 * XPaths, holds a result that subclasses set from their onNewChild hooks, and offers factories
 * that bundle a view, its XPath and its absolute position.
 */
package st.suite.android.suitestinstrumentalservice.view_util;

import android.support.annotation.Nullable;
import android.view.View;

import st.suite.android.suitestinstrumentalservice.SuitestActivityHandler;

public abstract class AbstractSelectedViewCrawler<SELF> extends AbstractViewCrawler<SelectedViewCrawler.SelectedView, SELF> {

    @Nullable
    protected SelectedViewCrawler.SelectedView result;

    AbstractSelectedViewCrawler(@Nullable SuitestActivityHandler.LatestView view, boolean isReverse) {
        super(view, true, isReverse);
    }

    @Nullable
    @Override
    public SelectedViewCrawler.SelectedView getResult() {
        return result;
    }

    final SelectedViewCrawler.SelectedView createSelectedView(View view, String xPath, AbsValues absValues) {
        SelectedViewCrawler.SelectedView sv = new SelectedViewCrawler.SelectedView();
        sv.view = view;
        sv.absValues = absValues;
        sv.xPath = xPath;
        return sv;
    }

    /**
     * Variant for synthetic structure nodes such as the fragment root, which have no View, so the
     * view field stays unset.
     */
    final SelectedViewCrawler.SelectedView createSelectedView(String xPath, AbsValues absValues) {
        SelectedViewCrawler.SelectedView sv = new SelectedViewCrawler.SelectedView();
        sv.absValues = absValues;
        sv.xPath = xPath;
        return sv;
    }
}
