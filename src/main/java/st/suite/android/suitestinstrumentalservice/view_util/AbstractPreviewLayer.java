/*
 * Holds the on-screen preview layer that sits over an activity and turns remote admin commands
 * into view lookups, highlights and socket replies. Drawing is delegated to a PreviewLayerViews
 * instance. This class decides what to draw from the device status, the admin command type, and
 * the results of view crawlers and XPath searches over an XML snapshot of the current activity.
 * Most commands answer through the application's socket with their uid, often as an empty response
 * when nothing can be done. The activity reference is set on construction, replaced by setActivity
 * and cleared by onPaused, and methods that need it check for null first.
 */
package st.suite.android.suitestinstrumentalservice.view_util;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import st.suite.android.suitestinstrumentalservice.R;
import st.suite.android.suitestinstrumentalservice.SuitestActivityHandler;
import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.suitestinstrumentalservice.communication.SocketMessageHandler;
import st.suite.android.suitestinstrumentalservice.communication.model.AdminCommand;
import st.suite.android.suitestinstrumentalservice.communication.model.DeviceStatus;
import st.suite.android.suitestinstrumentalservice.communication.model.response.AdminCommandResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.AdminCommandStructureResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.BasicResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.ElementSuggestionResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.Response;
import st.suite.android.suitestinstrumentalservice.dialog_support.AbstractDialogHelper;
import st.suite.android.suitestinstrumentalservice.exceptions.InvalidSelectorsException;
import st.suite.android.suitestinstrumentalservice.util.AbstractFindElementsByXPath;
import st.suite.android.suitestinstrumentalservice.util.ColorParser;
import st.suite.android.suitestinstrumentalservice.util.Log;
import st.suite.android.suitestinstrumentalservice.util.XPath;
import st.suite.android.suitestinstrumentalservice.util.XPathUtil;

public abstract class AbstractPreviewLayer {
    /**
     * Shared by all instances, so any layer can repaint the last known status through setStatus().
     * It starts as offline until a status is passed in.
     */
    private static DeviceStatus.Type latestStatus = DeviceStatus.Type.WS_SERVICE_OFFLINE;
    /**
     * Last planned-tests flag, kept alongside latestStatus for the same replay.
     */
    private static boolean latestHasPlannedTests;
    private final SuitestInstrumentalApplication application;
    /**
     * Owns the overlay widgets. It is built once per layer from the inflater and pointer
     * visibility given at construction.
     */
    private final PreviewLayerViews views;
    /**
     * Null between onPaused and the next setActivity. The methods below that read strings or the
     * window check it before use.
     */
    @Nullable
    private Activity activity;
    /**
     * Set by setActivityResumed and cleared by onPaused. It is only stored here, for callers to
     * query.
     */
    private boolean activityResumed;
    /**
     * Result of the last SELECT_ELEMENT by coordinates. INSPECT_LEVEL, GO_UPPER and GO_UNDER move
     * the selection inside it, and clearing highlights drops it.
     */
    private SelectedViewCrawler latestSelectedViewCrawler;
    /**
     * Non-null only while the screen is frozen. It holds the views that received pause, so
     * ELEMENT_FREEZE can later call start on the same views.
     */
    private List<View> frozenViews;
    /**
     * Stored and returned as is; this class does not read it itself.
     */
    private AbstractDialogHelper fragmentHelper;

    /**
     * A pointer position passed in is applied at once. Null leaves the pointer where
     * PreviewLayerViews first places it.
     */
    protected AbstractPreviewLayer(@NonNull Activity activity, LayoutInflater inflater, SuitestInstrumentalApplication application, boolean pointerVisible, @Nullable PointF latestPointerPosition) {
        this.activity = activity;
        this.application = application;
        views = new PreviewLayerViews(inflater, pointerVisible);

        if (latestPointerPosition != null) {
            views.movePointer(latestPointerPosition.x, latestPointerPosition.y);
        }
    }

    public void setFragmentHelper(AbstractDialogHelper fragmentHelper) {
        this.fragmentHelper = fragmentHelper;
    }


    public AbstractDialogHelper getFragmentHelper() {
        return fragmentHelper;
    }

    /**
     * Reapplies the values last passed to the two-argument form, or offline with no planned tests
     * if none was ever passed.
     */
    public void setStatus() {
        setStatus(latestStatus, latestHasPlannedTests);
    }

    /**
     * The values are stored before the activity check, so a status received while paused is kept
     * and shown by the next setStatus().
     */
    public void setStatus(DeviceStatus.Type remoteServiceStatus, boolean hasPlannedTests) {
        latestStatus = remoteServiceStatus;
        latestHasPlannedTests = hasPlannedTests;

        if (activity == null) {
            Log.debug("Skip status set, context is null.");
            return;
        }

        // Offline text with a red drawable is the fallback, kept if no case below matches.
        int statusId = R.string.st_offline;
        int statusColor = R.drawable.st_status_ic_circle_red;
        // Planned tests take priority over any remote status, even a null one, and show the in-use
        // text in green.
        if (hasPlannedTests) {
            statusId = R.string.st_in_use;
            statusColor = R.drawable.st_status_ic_circle_green;
        } else {
            // A null status without planned tests leaves the current display unchanged, but it has
            // already been stored as the latest status.
            if (remoteServiceStatus == null) {
                Log.debug("Status type is null.");
                return;
            }
            // Connecting-type states map to grey, offline and disabled states to red, and
            // connected, ready and presentation states to green. NEW_DEVICE reuses the ready text
            // with grey.
            switch(remoteServiceStatus) {
                case ANY:
                case RESTARTING:
                case INIT:
                case WS_SERVICE_CONNECTING:
                    statusId = R.string.st_connecting;
                    statusColor = R.drawable.st_status_ic_circle_grey;
                    break;
                case WS_SERVICE_OFFLINE:
                    statusId = R.string.st_offline;
                    statusColor = R.drawable.st_status_ic_circle_red;
                    break;
                case CONTROLLER_NOT_CONNECTED:
                    statusId = R.string.st_controller_offline;
                    statusColor = R.drawable.st_status_ic_circle_red;
                    break;
                case DISABLED:
                    statusId = R.string.st_disabled;
                    statusColor = R.drawable.st_status_ic_circle_red;
                    break;
                case WS_SERVICE_CONNECTED:
                case USER_TV:
                    statusId = R.string.st_connected;
                    statusColor = R.drawable.st_status_ic_circle_green;
                    break;
                case SUITESTDRIVE_OFFLINE:
                    statusId = R.string.st_sd_offline;
                    statusColor = R.drawable.st_status_ic_circle_red;
                    break;
                case CANDYBOX_OFFLINE:
                    statusId = R.string.st_candybox_offline;
                    statusColor = R.drawable.st_status_ic_circle_red;
                    break;
                // While testing, the logo is hidden and no status text is written, so the method
                // returns before showLogo below.
                case TESTING:
                    hideLogo();
                    return;
                case READY:
                    statusId = R.string.st_ready;
                    statusColor = R.drawable.st_status_ic_circle_green;
                    break;
                case SCREENSAVER:
                    statusId = R.string.st_presentation;
                    statusColor = R.drawable.st_status_ic_circle_green;
                    break;
                case NEW_DEVICE:
                    statusId = R.string.st_ready;
                    statusColor = R.drawable.st_status_ic_circle_grey;
                    break;
            }
        }

        // Every non-testing path reaches this line, so the logo is made visible again before the
        // text and colour drawable are set.
        views.showLogo();
        String status = activity.getString(statusId);
        Log.debug("Set status to: " + status);
        views.setStatus(status, statusColor);
    }

    public void showTestResult(Badge imageBadge) {
        views.showTestResult(imageBadge);
    }

    public boolean isPointerVisible() {
        return views.isPointerVisible();
    }

    public PointF getPointerPosition() {
        return views.getPointerPosition();
    }

    public void hideSummary() {
        views.hideSummary();
    }

    public View getRoot() {
        return views.getRoot();
    }

    public void showTestLog(Badge badge, String testName, String testDetails) {
        views.showLog(badge, testName, testDetails);
    }

    public void showView(View view, int timeout) {
        views.showView(view, timeout);
    }

    /**
     * With no activity, it logs an error with a fresh exception for the stack trace and draws
     * nothing.
     */
    public final void startPreview(boolean inspect, @NonNull SuitestActivityHandler.LatestView rootView) {
        if (activity == null) {
            Log.error("Activity is null.", new RuntimeException("Activity is null."));
            return;
        }
        views.startPreview(inspect, rootView);
    }

    /**
     * Same guard as startPreview, applied before the views set up element suggestions for the
     * given root.
     */
    public void initSuggestedElements(boolean inspect, @NonNull SuitestActivityHandler.LatestView rootView) {
        if (activity == null) {
            Log.error("Activity is null.", new RuntimeException("Activity is null."));
            return;
        }
        views.initSuggestedElements(inspect, rootView);
    }

    public void stopPreview() {
        views.stopPreview();
    }

    public final void startRecording() {
        views.startRecording();
    }

    /**
     * Stops the views first, then calls the subclass hook, so the hook runs after
     * views.stopRecording has returned.
     */
    public final void stopRecording() {
        views.stopRecording();
        onStopRecording();
    }

    /**
     * Subclass hook run at the end of each stopRecording call.
     */
    public abstract void onStopRecording();

    /**
     * Also forgets the coordinate selection, so later INSPECT_LEVEL, GO_UPPER or GO_UNDER commands
     * get an empty reply until a new selection is made.
     */
    public void clearHighlight() {
        latestSelectedViewCrawler = null;
        views.clearHighlight();
    }

    /**
     * Drops the coordinate selection as clearHighlight does. A null id list is passed on
     * unchanged.
     */
    public void clearSuggestionHighlights(@Nullable List<String> suggestionBoxIds) {
        latestSelectedViewCrawler = null;
        views.clearSuggestionHighlights(suggestionBoxIds);
    }

    /**
     * Hiding uses GONE rather than INVISIBLE, so the pointer also takes no layout space.
     */
    public void setPointerVisibility(boolean visible) {
        views.setPointerVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Expects a non-null point; its x and y are passed to the views unchanged.
     */
    public void setPointerPosition(PointF pointerPosition) {
        views.movePointer(pointerPosition.x,pointerPosition.y);
    }

    public void hideLogo() {
        views.hideLogo();
    }
    /**
     * Test outcome marker. Each value carries three drawable ids: one for the log row, one for the
     * highlighter and one for the summary.
     */
    public enum Badge {
        ABORTED(R.drawable.st_ic_aborted_colored, R.drawable.st_ic_aborted, R.drawable.st_summary_aborted),
        FAILED(R.drawable.st_ic_failed_colored, R.drawable.st_ic_failed, R.drawable.st_summary_failed),
        FATALITY(R.drawable.st_ic_fatality_colored, R.drawable.st_ic_fatality, R.drawable.st_summary_fatality),
        PASSED(R.drawable.st_ic_passed_colored, R.drawable.st_ic_passed, R.drawable.st_summary_passed),
        WARNING(R.drawable.st_ic_warnings_colored, R.drawable.st_ic_warnings, R.drawable.st_summary_warnings);

        int logIconResId;
        int highlighterIconResId;
        int testSummaryDrawableResId;

        Badge(int logIconResId, int highlighterIconResId, int testSummaryDrawableResId) {
            this.logIconResId = logIconResId;
            this.highlighterIconResId = highlighterIconResId;
            this.testSummaryDrawableResId = testSummaryDrawableResId;
        }
    }

    // BEGIN STATIC METHODS
    public static String buildXPathFromSelectors(@NonNull AdminCommand.Selectors selectors) throws InvalidSelectorsException {
        // Starts from the caller's XPath and narrows only its last step. If there is no last
        // element, no selector condition is added and the plain built XPath goes to the check
        // below.
        XPath.Builder builder = new XPath.Builder(selectors.xpath);
        XPath.Builder.XPathElement lastXpathElement = builder.getLastElement();
        if (lastXpathElement != null) {
            if (selectors.attributes != null) {
                lastXpathElement.joinConditions(selectors.attributes);
            }
            if (selectors.position != null) {
                // Position and size are parsed into a point. A value that does not parse is
                // skipped rather than rejected.
                Point position = AdminCommand.Selectors.parsePointValue(selectors.position);
                if (position != null) {
                    // Position maps to the LEFT and TOP attributes of the generated XML tree, and
                    // size maps to WIDTH and HEIGHT.
                    lastXpathElement.addCondition(GenerateXmlViewTree.Attribute.LEFT.xml(), position.x);
                    lastXpathElement.addCondition(GenerateXmlViewTree.Attribute.TOP.xml(), position.y);
                }
            }
            if (selectors.size != null) {
                Point size = AdminCommand.Selectors.parsePointValue(selectors.size);
                if (size != null) {
                    lastXpathElement.addCondition(GenerateXmlViewTree.Attribute.WIDTH.xml(), size.x);
                    lastXpathElement.addCondition(GenerateXmlViewTree.Attribute.HEIGHT.xml(), size.y);
                }
            }
            // An unparseable colour adds nothing. A parsed one yields the same RGBA string for
            // both the COLOR and BACKGROUND_COLOR conditions, and the first is marked with LOP_OR.
            if (selectors.color != null) {
                String rgba = ColorParser.getRGBA(selectors.color);
                if (rgba != null) {
                    lastXpathElement.addCondition(GenerateXmlViewTree.Attribute.COLOR.xml(), new XPath.Builder.Condition(rgba, XPath.Builder.Condition.LOP_OR, true, false));
                    lastXpathElement.addCondition(GenerateXmlViewTree.Attribute.BACKGROUND_COLOR.xml(), new XPath.Builder.Condition(rgba, false, true));
                }
            }
            if (selectors.text != null) {
                lastXpathElement.addCondition(GenerateXmlViewTree.Attribute.TEXT.xml(), selectors.text);
            }
            // Video selection requires a VIDEO_DURATION attribute whose value differs from "0".
            if (selectors.video) {
                lastXpathElement.addCondition(GenerateXmlViewTree.Attribute.VIDEO_DURATION.xml(), new XPath.Builder.Condition("0", "!="));
            }
        }
        String result = builder.build().toString();
        // If the xpath is empty and the result still equals the builder's default XPath, the
        // selectors narrowed nothing, so the set is rejected instead of searched.
        if (TextUtils.isEmpty(selectors.xpath) && XPath.Builder.DEFAULT_XPATH.equals(result)) {
            throw new InvalidSelectorsException();
        }
        return result;
    }
    // END STATIC METHODS

    public void handleAdminCommand(final @NonNull AdminCommand adminCommand, final Gson gson) {
        // Even without an activity the command gets a reply: an empty response carrying its uid.
        if (activity == null) {
            application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandResponse(adminCommand.uid)));
            Log.error("Activity is null.", new RuntimeException("Activity is null."));
            return;
        }

        switch(adminCommand.type) {
            // Picks an element by one of three routes, tried in this order: relative coordinates,
            // then selectors or a raw XPath in val, then a unique view id in _id.
            case SELECT_ELEMENT:
                views.hideLogo();
                views.setPointerVisibility(View.VISIBLE);
                if (adminCommand.coordinates != null) {
                    // The coordinates scale the visible frame size. Width comes from the screen
                    // metrics and height from the preview root.
                    DisplayMetrics screenSize = SuitestInstrumentalApplication.getScreenSize();
                    screenSize.heightPixels = views.getRoot().getHeight(); // Use the preview root height instead of the full screen height
                    Rect rectangle = new Rect();
                    Window window = activity.getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(rectangle);


                    // Example: frame left 0 and top 48, width 1080, root height 1600 and
                    // coordinates (0.5, 0.25) give x = 0 + 540 = 540 and y = 48 + 400 = 448.
                    float x = rectangle.left + adminCommand.coordinates.x * screenSize.widthPixels;
                    float y = rectangle.top + adminCommand.coordinates.y * screenSize.heightPixels;

                    // The crawler itself is stored, not just its result, so later level and depth
                    // commands can walk from this selection. The reply is sent whether or not a
                    // view was hit, and only a hit is highlighted.
                    latestSelectedViewCrawler = new SelectedViewCrawler(application.getCurrentActivityRootView(), x, y).run();
                    SelectedViewCrawler.SelectedView result = latestSelectedViewCrawler.getResult();
                    application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandResponse(adminCommand.uid, result)));
                    if (result != null) {
                        views.highlight(latestSelectedViewCrawler.getResult(), false);
                    }
                } else {
                    // Selectors take precedence over val when both are present, and val is then
                    // ignored.
                    if (adminCommand.selectors != null || adminCommand.val != null) {
                        AdminCommand.Selectors selectors = adminCommand.selectors;
                        // The XML snapshot is taken before the XPath is built, and the search runs
                        // against this snapshot.
                        String activityXmlSnapshot = application.getCurrentActivityXml();
                        int duplicatesToIgnore;
                        String xPath;
                        if (selectors == null) {
                            duplicatesToIgnore = 0;
                            xPath = adminCommand.val;
                        } else {
                            // ifMultipleFoundReturn counts from one: 1 gives 0 as the count to
                            // ignore, and 3 gives 2.
                            duplicatesToIgnore = selectors.ifMultipleFoundReturn - 1;
                            try {
                                // Invalid selectors get an element-not-found failure reply, and
                                // the command ends with no search or highlight.
                                xPath = buildXPathFromSelectors(selectors);
                            } catch (InvalidSelectorsException e) {
                                application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandResponse(adminCommand.uid, AdminCommandResponse.Type.ELEMENT_NOT_FOUND, BasicResponse.Result.FAILED)));
                                return;
                            }
                            Log.debug("final xPath enhanced by selectors: " + xPath);
                        }

                        // The helper sends the reply itself. The returned id is used only to
                        // highlight the matching live view, and a null id shows an
                        // element-not-found message instead.
                        String id = respondFindByXPath(activityXmlSnapshot, xPath, selectors, gson, duplicatesToIgnore, adminCommand.uid);
                        if (id != null) {
                            views.highlight(new FindViewByIdCrawler(application.getCurrentActivityRootView(), id).run().getResult(), true);
                        } else {
                            if (activity != null) {
                                views.showMessage(R.drawable.st_ic_failed_colored, activity.getString(R.string.st_element_not_found));
                            }
                        }
                    } else {
                        // Lookup by unique view id walks the live view tree. A matching view is
                        // answered with the view and its XPath, then highlighted through a second
                        // crawl by the same id.
                        if (adminCommand._id != null) {
                            AbstractCustomViewCrawler crawler = new AbstractCustomViewCrawler(application.getCurrentActivityRootView(), true) {
                                @Override
                                public boolean onNewChild(View child, @Nullable String xPath, AbstractViewCrawler.AbsValues absValues) {
                                    // The return value reports whether this child matched. If
                                    // getResult() below is false, the empty reply is sent.
                                    if (Util.getUniqueViewId(child).equals(adminCommand._id)) {
                                        application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandResponse(adminCommand.uid, child, xPath)));
                                        views.highlight(new FindViewByIdCrawler(application.getCurrentActivityRootView(), adminCommand._id).run().getResult(), true);
                                        return true;
                                    }
                                    return false;
                                }
                            }.run();
                            if (!crawler.getResult()) {
                                application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandResponse(adminCommand.uid)));
                            }
                        } else {
                            // With no coordinates, selectors, val or _id there is nothing to
                            // select, so only the empty reply is sent.
                            application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandResponse(adminCommand.uid)));
                        }
                    }
                }
                break;
            // INFO only reports and never highlights. ELEMENT searches the raw XPath in val, and
            // VIDEO looks for any element carrying a VIDEO_DURATION attribute.
            case INFO:
                switch(adminCommand.kind) {
                    case ELEMENT:
                        // Here the selectors supply only the duplicate count; null is passed in
                        // their place to the search.
                        respondFindByXPath(application.getCurrentActivityXml(), adminCommand.val, null, gson, adminCommand.selectors == null ? 0 : adminCommand.selectors.ifMultipleFoundReturn - 1, adminCommand.uid);
                        break;
                    case VIDEO:
                        respondFindByXPath(application.getCurrentActivityXml(), "//*[@" + GenerateXmlViewTree.Attribute.VIDEO_DURATION.xml() + "]", null, gson, 0, adminCommand.uid);
                        break;
                    default:
                        application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandResponse(adminCommand.uid)));
                }
                break;
            case INSPECT_LEVEL:
                // Level and depth navigation start from the view picked by a previous
                // SELECT_ELEMENT by coordinates that hit one; clearHighlight and
                // clearSuggestionHighlights reset it, so these commands need a fresh selection
                // afterwards.
                if (latestSelectedViewCrawler == null || latestSelectedViewCrawler.getResult() == null) {
                    Log.debug("User used mouse wheel without element selection before.");
                    application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandResponse(adminCommand.uid)));
                    return;
                }
                // GROW moves to the parent and SHRINK to the child of the current selection. At
                // either end of the chain the selection stays where it is.
                SelectedViewCrawler.SelectedView newSelectedView;
                switch (adminCommand.kind) {
                    case GROW:
                        newSelectedView = latestSelectedViewCrawler.getResult().parent == null ? latestSelectedViewCrawler.getResult() : latestSelectedViewCrawler.getResult().parent;
                        break;
                    case SHRINK:
                        newSelectedView = latestSelectedViewCrawler.getResult().child == null ? latestSelectedViewCrawler.getResult() : latestSelectedViewCrawler.getResult().child;
                        break;
                    default:
                        Log.debug("Invalid kind: " + adminCommand.kind + " in " + AdminCommand.Type.INSPECT_LEVEL);
                        application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandResponse(adminCommand.uid)));
                        return;
                }

                // The stored crawler is updated, not replaced, so repeated GROW or SHRINK steps
                // continue from the new view.
                latestSelectedViewCrawler.updateResult(newSelectedView);
                views.highlight(latestSelectedViewCrawler.getResult(), false);
                application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandResponse(adminCommand.uid, newSelectedView)));
                break;
            // Moves the visible pointer only; nothing is selected and no reply is sent.
            case INSPECT_MOVE:
                views.hideLogo();
                views.setPointerVisibility(View.VISIBLE);
                // The views convert the command's relative x and y into absolute pointer
                // coordinates.
                Point point = views.relativeCoordinatesToAbsolute(adminCommand.x, adminCommand.y);
                views.movePointer(point.x, point.y);
                break;
            // A val XPath is highlighted against a freshly generated XML tree with no badge. The
            // success reply is sent whether or not anything matched.
            case INSPECT_SHOW:
                views.hideLogo();
                views.setPointerVisibility(View.VISIBLE);
                if (adminCommand.val != null) {
                    previewHighlight(adminCommand.val, null);
                }
                sendBasicResponse(gson, adminCommand);
                break;
            // Hiding also clears the coordinate selection, through clearHighlight, before the logo
            // is shown again.
            case INSPECT_HIDE:
                clearHighlight();
                views.showLogo();
                sendBasicResponse(gson, adminCommand);
                break;
            case GO_UPPER:
            case GO_UNDER:
                // Same guard as INSPECT_LEVEL: depth steps need a current coordinate selection.
                if (latestSelectedViewCrawler == null || latestSelectedViewCrawler.getResult() == null) {
                    Log.debug("User used mouse wheel without element selection before.");
                    application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandResponse(adminCommand.uid)));
                    return;
                }
                Map.Entry<Integer, SelectedViewCrawler.SelectedView> entry = null;
                // Depth is keyed by visibilityIndex: GO_UNDER takes the entry from getHigher and
                // GO_UPPER the entry from getLower. With no entry the selection stays, but it is
                // still highlighted and sent back.
                switch (adminCommand.type) {
                    case GO_UNDER:
                        entry = latestSelectedViewCrawler.getHigher(latestSelectedViewCrawler.getResult().visibilityIndex);
                        break;
                    case GO_UPPER:
                        entry = latestSelectedViewCrawler.getLower(latestSelectedViewCrawler.getResult().visibilityIndex);
                        break;
                }
                if (entry != null) {
                    latestSelectedViewCrawler.updateResult(entry.getValue());
                }
                views.highlight(latestSelectedViewCrawler.getResult(), false);
                application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandResponse(adminCommand.uid, latestSelectedViewCrawler.getResult())));
                break;
            // Acts as a toggle. The first command invokes pause across the current view tree and
            // keeps the returned views; the next calls start on those same views.
            case ELEMENT_FREEZE:
                if (frozenViews == null) {
                    Log.debug("freeze screen");
                    InvokeMethodOnAllViews pause = new InvokeMethodOnAllViews(application.getCurrentActivityRootView(), "pause");
                    pause.run();
                    frozenViews = pause.getResult();
                } else {
                    Log.debug("unfreeze screen");
                    for (View view : frozenViews) {
                        Log.debug("called start on " + view.getClass());
                        // start is called on each kept view by reflection through
                        // MethodReflectionHelper.
                        new MethodReflectionHelper<>().getMethodResult(view, "start");
                    }
                    // Clearing the list makes the next ELEMENT_FREEZE pause again.
                    frozenViews = null;
                }
                sendBasicResponse(gson, adminCommand);
                break;
            case GET_STRUCTURE:
                // Crawls the live view tree once and sends its structure in a dedicated structure
                // response.
                ActivityViewStructureCrawler activityViewStructureCrawler = new ActivityViewStructureCrawler(application.getCurrentActivityRootView()).run();
                application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandStructureResponse(activityViewStructureCrawler.getResult(), adminCommand.uid)));
                break;
        }
    }

    /**
     * Builds a success reply carrying only the command's uid and the SUCCESS result.
     */
    private void sendBasicResponse(Gson gson, AdminCommand adminCommand) {
        AdminCommandResponse adminCommandResponse = new AdminCommandResponse();
        adminCommandResponse.uid = adminCommand.uid;
        adminCommandResponse.result = BasicResponse.Result.SUCCESS;
        application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, adminCommandResponse));
    }

    /**
     * Runs an XPath search over an XML snapshot and answers the command from the search callbacks.
     * A found element is sent with its duplicate count and the given selectors; no match and an
     * invalid expression both yield an element-not-found failure. Returns whatever find returns
     * for the XPath and duplicate count.
     */
    @Nullable
    private String respondFindByXPath(String activityXmlSnapshot, String xPath, @Nullable AdminCommand.Selectors selectors, Gson gson, int ignoreDuplicates, final int messageUid) {
        return new AbstractFindElementsByXPath(activityXmlSnapshot) {
            @Override
            public void onElementFound(org.w3c.dom.Element elementFromVisit, int duplicates) {
                application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandResponse(messageUid, duplicates, elementFromVisit, selectors)));
            }

            @Override
            public void onElementNotFound() {
                application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandResponse(messageUid, AdminCommandResponse.Type.ELEMENT_NOT_FOUND, BasicResponse.Result.FAILED)));
            }

            @Override
            public void onXPathExpressionException(XPathExpressionException e) {
                application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, new AdminCommandResponse(messageUid, AdminCommandResponse.Type.ELEMENT_NOT_FOUND, BasicResponse.Result.FAILED)));
            }


        }.find(xPath, ignoreDuplicates);
    }

    /**
     * Builds its own XML tree from the current root view at call time rather than using a
     * snapshot. An invalid XPath or a missing match is only logged, and nothing is drawn or sent.
     */
    public void previewHighlight(String xPath, AbstractPreviewLayer.Badge badge) {
        String xml = new GenerateXmlViewTree(application.getCurrentActivityRootView()).run().getResult();
        org.w3c.dom.Element element = null;
        try {
            element = XPathUtil.findElementByXPath(xml, xPath);
        } catch (XPathExpressionException e) {
            Log.debug("XPath to highlight element not valid. " + e.getMessage());
        }
        // The badge, which may be null, is passed with the matched element to the views for
        // drawing.
        if (element != null) {
            views.highlightWithEvaluation(badge, element);
            Log.debug("abs left: " + XPathUtil.getIntAttributeFromElement(element, GenerateXmlViewTree.Attribute.ABS_LEFT));
        } else {
            Log.debug("Could not find element in previewHighlight.");
        }
    }

    /**
     * Draws the suggested elements only while an activity is attached; otherwise it logs an error.
     */
    public void highlight(Collection<ElementSuggestionResponse.Element> suggestions) {
        if (activity == null) {
            Log.error("Activity is null.", new RuntimeException("Activity is null."));
            return;
        }
        views.highlight(suggestions);
    }

    /**
     * Synchronized together with onPaused, so an attach and a detach cannot interleave on the
     * activity field.
     */
    public synchronized void setActivity(@NonNull Activity newActivity) {
        this.activity = newActivity;
    }

    public void setActivityResumed() {
        this.activityResumed = true;
    }

    public boolean isActivityResumed() {
        return activityResumed;
    }

    /**
     * Detaches the activity, so later commands take their no-activity paths, and resets the
     * resumed flag.
     */
    public synchronized void onPaused() {
        activity = null;
        activityResumed = false;
    }
}
