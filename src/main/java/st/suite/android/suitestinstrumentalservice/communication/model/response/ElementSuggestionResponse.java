/*
 * Success reply listing suggested elements for a uid, with an optional list of structure items.
 * Each Element pairs an id and a name with selectors that hold only an XPath, plus an info block
 * built from the selected view. The view object itself is kept in a transient field for use on the
 * device and is left out of serialization.
 */
package st.suite.android.suitestinstrumentalservice.communication.model.response;

import android.support.annotation.Nullable;

import java.util.List;
import java.util.Set;

import st.suite.android.suitestinstrumentalservice.communication.model.AdminCommand;
import st.suite.android.suitestinstrumentalservice.view_util.SelectedViewCrawler;

public class ElementSuggestionResponse extends BasicResponse {

    public Set<Element> elements;
        @Nullable public List<AdminCommandStructureResponse.StructureItem> structure;

        public ElementSuggestionResponse(
                final int uid) {
                // Both constructors mark the result SUCCESS, and this one leaves elements and
                // structure null.
                super(uid, Result.SUCCESS);
        }

    public ElementSuggestionResponse(
            final int uid,
            final Set<Element> elements,
            @Nullable final List<AdminCommandStructureResponse.StructureItem> structure) {
        super(uid, Result.SUCCESS);
        this.elements = elements;
        this.structure = structure;
    }

    public static class Element {

        String _id;
        String name;
        AdminCommand.Selectors selectors;
        AdminCommandResponse.Info info;
        public transient SelectedViewCrawler.SelectedView selectedView;

        public Element(final String _id,
                       final String name,
                       final String xPath,
                       final SelectedViewCrawler.SelectedView selectedView) {
            this._id = _id;
            this.name = name;
            this.selectors = new AdminCommand.Selectors();
            selectors.xpath = xPath;
            this.selectedView = selectedView;
            // selectedView must not be null, since its view is read here to build info.
            info = new AdminCommandResponse.Info(selectedView.view);
        }
    }
}
