/*
 * Handles the two element suggestion admin commands, which show and hide highlights of suggested
 * elements on the current screen. A show request first clears earlier suggestion highlights
 * without replying. It then finds suggested elements from the current activity's root view,
 * highlights them, and replies with the elements and, if asked, the view structure. A hide request
 * clears the listed highlights and replies with a success response.
 */
package st.suite.android.suitestinstrumentalservice.communication;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.util.List;
import java.util.Set;

import st.suite.android.suitestinstrumentalservice.SuitestActivityHandler;
import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.suitestinstrumentalservice.communication.SocketMessageHandler.MessageType;
import st.suite.android.suitestinstrumentalservice.communication.model.AdminCommand;
import st.suite.android.suitestinstrumentalservice.communication.model.ElementSuggestionRequest;
import st.suite.android.suitestinstrumentalservice.communication.model.response.AdminCommandStructureResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.BasicResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.ElementSuggestionResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.Response;
import st.suite.android.suitestinstrumentalservice.util.Log;
import st.suite.android.suitestinstrumentalservice.view_util.ActivityViewStructureCrawler;
import st.suite.android.suitestinstrumentalservice.view_util.FindSuggestedElements;

class ElementSuggestionHandler extends AbstractRequestHandler {

    /**
     * Sentinel uid that tells hide not to send a reply. It is used when hide runs as the first
     * step of a show request.
     */
    private static final int NO_REPLY_UID = -1;
    /**
     * The Gson given at construction. It parses every message this handler receives.
     */
    private final Gson gson;

    ElementSuggestionHandler(SuitestInstrumentalApplication application, Gson gson) {
        super(application);
        this.gson = gson;
    }

    void handle(AdminCommand.Type type, String message) {
        // The raw message is parsed again into the suggestion-specific model to read its elements
        // and withStructure fields.
        final ElementSuggestionRequest elementSuggestionRequest = gson.fromJson(message, ElementSuggestionRequest.class);

        switch (type) {
            case RECEIVE_ELEMENT_SUGGESTION:
                application.hideLogo();
                // Earlier highlights are cleared with a null element list and no reply before the
                // new suggestions are drawn.
                hide(NO_REPLY_UID, null);
                get(elementSuggestionRequest.uid, elementSuggestionRequest.withStructure);
                break;
            case RECEIVE_ELEMENT_SUGGESTION_HIDE:
                hide(elementSuggestionRequest.uid, elementSuggestionRequest.elements);
                break;
            default:
                break;
        }
    }

    private void get(final int uid, boolean withStructure) {
        // Runs before the null checks below, so it runs even when the reply ends up empty.
        application.showSuggestedElements();

        final Activity activity = application.getCurrentActivity();
        final SuitestActivityHandler.LatestView activityRoot = application.getCurrentActivityRootView();
        // Without an activity or a root view, the reply carries only the uid.
        if (activity == null || activityRoot == null) {
            Log.debug("ElementSuggestionHandler - activity root is null: " + (activityRoot == null) + ", activity is null: " + (activity == null));
            application.sendToSocket(new Response(MessageType.RESPONSE_ADMIN_COMMAND, new ElementSuggestionResponse(uid)));
            return;
        }

        final Set<ElementSuggestionResponse.Element> elementSet = new FindSuggestedElements().find(activityRoot);
        // Highlighting is skipped for an empty set, but the reply is still sent with it.
        if (elementSet.size() != 0) {
            application.highlight(elementSet);
        }

        List<AdminCommandStructureResponse.StructureItem> structure = null;
        // The structure crawl runs only on request. Otherwise the reply carries a null structure.
        if (withStructure) {
            structure = new ActivityViewStructureCrawler(activityRoot).run().getResult();
        }
        application.sendToSocket(new Response(MessageType.RESPONSE_ADMIN_COMMAND, new ElementSuggestionResponse(uid, elementSet, structure)));
    }

    /**
     * elements is null when hide is called from a show request. A reply uses the request uid and a
     * SUCCESS result.
     */
    private void hide(final int uid, @Nullable List<String> elements) {
        application.clearSuggestionHighlights(elements);
        if (NO_REPLY_UID != uid) {
            application.sendToSocket(new Response(MessageType.RESPONSE_ADMIN_COMMAND, new BasicResponse(uid, BasicResponse.Result.SUCCESS)));
        }
    }

}
