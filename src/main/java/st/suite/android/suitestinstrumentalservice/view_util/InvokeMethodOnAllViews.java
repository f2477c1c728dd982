/*
 * Calls a public no-argument method, chosen by name, on each view the crawler reports through
 * onNewChildEnd, and collects the views on which the call succeeded. Views without the method, or
 * whose method throws, are skipped silently.
 */
package st.suite.android.suitestinstrumentalservice.view_util;

import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import st.suite.android.suitestinstrumentalservice.SuitestActivityHandler;

class InvokeMethodOnAllViews extends AbstractViewCrawler<List<View>, InvokeMethodOnAllViews> {
    private final List<View> invokedViews;
    private final String methodName;
    /**
     * A single helper is reused for every view, so its success flag must be read right after each
     * call, before the next view overwrites it.
     */
    private final MethodReflectionHelper<Void> invoker;

    InvokeMethodOnAllViews(@Nullable SuitestActivityHandler.LatestView latestView, String methodName) {
        super(latestView, false);
        this.invokedViews = new ArrayList<>();
        this.methodName = methodName;
        this.invoker = new MethodReflectionHelper<>();
    }

    @Override
    public List<View> getResult() {
        // Returns the live list, which is filled by run() and empty before it.
        return invokedViews;
    }

    @Override
    public InvokeMethodOnAllViews run() {
        crawlViewTree();
        return this;
    }

    @Override
    protected void onNewChildEnd(View child) {
        invoker.getMethodResult(child, methodName);
        if (invoker.wasSuccessfullyInvoked()) {
            invokedViews.add(child);
        }
    }
}
