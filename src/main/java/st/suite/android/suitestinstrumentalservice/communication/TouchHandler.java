/*
 * Turns touch requests from the socket into gestures on the current activity, one request at a
 * time. A request is parsed and checked, then marked as in execution. Its target point comes from
 * the centre of a view found by XPath or from raw coordinates, and it is dispatched to Gestures. A
 * successful gesture is reported through onGestureFinished, and every failure goes through
 * onError. Both clear the in-execution request and reply through ResponseInterface, always typed
 * RECEIVE_DATA_GRABBER.
 */
package st.suite.android.suitestinstrumentalservice.communication;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.DisplayCutout;
import android.view.View;

import com.google.gson.Gson;

import st.suite.android.comm.http.ErrorReporting;
import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.suitestinstrumentalservice.communication.model.TouchRequest;
import st.suite.android.suitestinstrumentalservice.communication.model.response.BasicResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.DataGrabberResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.Response;
import st.suite.android.suitestinstrumentalservice.gestures.Gestures;
import st.suite.android.suitestinstrumentalservice.util.Log;
import st.suite.android.suitestinstrumentalservice.view_util.AbstractFindViewByXPath;

public class TouchHandler extends AbstractRequestHandler implements Gestures.OnGestureFinishedListener {

    private final Gestures gestures;
    private final TouchHandler.ResponseInterface responseInterface;
    /**
     * When true, web coordinates are converted with dp2px before the element offsets are added; it
     * has no effect on XPath targets or on non-web coordinates.
     */
    private boolean coordinatesDP2PX;
    /**
     * Acts as the busy flag and supplies the uid for the success reply; it is non-null from
     * acceptance until onError or onGestureFinished clears it.
     */
    private TouchRequest touchRequestInExecution;

    public TouchHandler(final SuitestInstrumentalApplication application, final ResponseInterface responseInterface) {
        super(application);
        this.responseInterface = responseInterface;
        gestures = new Gestures(this);
    }

    public void setCoordinatesDP2PX(final boolean coordinatesDP2PX) {
        this.coordinatesDP2PX = coordinatesDP2PX;
    }

    /**
     * Entry point for touches without metadata, so coordinates are used exactly as received.
     */
    public void onTouch(final Gson gson, final String socketMessage) {
        onTouch(gson, socketMessage, null);
    }

    public void onTouch(final Gson gson, final String socketMessage, @Nullable final TouchHandler.TouchMetaData metaData) {
        final TouchRequest touchRequest = gson.fromJson(socketMessage, TouchRequest.class);

        // A second request is rejected with INTERNAL_ERROR while the running one is left
        // untouched, so the running request still gets its own reply when its gesture finishes.
        if (touchRequestInExecution != null) {
            final String error = "Another touch request already in execution, new request: " +
                    touchRequest.uid + ", in execution: " + touchRequestInExecution.uid + ").";
            Log.error(error);
            ErrorReporting.sendException(new RuntimeException(error));
            responseInterface.respond(new Response(
                    SocketMessageHandler.MessageType.RECEIVE_DATA_GRABBER, new DataGrabberResponse(touchRequest.uid, BasicResponse.ErrorType.INTERNAL_ERROR)));
        } else {
            // Marked before validation so that onError, which clears it, is the single path that
            // releases the slot on failure.
            touchRequestInExecution = touchRequest;
            if (touchRequest.type == null) {
                Log.error("Unknown dataGrabber touch type, type is null.");
                onError(new Response(SocketMessageHandler.MessageType.RECEIVE_DATA_GRABBER,
                        new DataGrabberResponse(touchRequest.uid, BasicResponse.ErrorType.LINE_TYPE_NOT_SUPPORTED)));
                return;
            }

            onTouch(touchRequest, metaData);
        }
    }

    /**
     * Resolves the point in screen pixels and starts the gesture; on every early error it replies
     * and clears the request, while on success the reply waits for onGestureFinished. Callers of
     * this overload skip the null type check done above.
     */
    public void onTouch(final TouchRequest touchRequest, @Nullable final TouchHandler.TouchMetaData metaData) {
        int x, y;

        final Activity activity = application.getCurrentActivity();
        if (activity == null) {
            Log.error("Touch cannot be performed, activity is null.");
            onError(new Response(SocketMessageHandler.MessageType.RECEIVE_DATA_GRABBER,
                    new DataGrabberResponse(touchRequest.uid, BasicResponse.ErrorType.INTERNAL_ERROR)));
            return;
        }

        // An XPath selector takes priority, and coordinates are ignored when both are present.
        if (touchRequest.selector != null && touchRequest.selector.xpath != null) {
            final AbstractFindViewByXPath findViewByXPath = new AbstractFindViewByXPath(
                    application.getCurrentActivityRootView(), touchRequest.selector.xpath, 0) {
            };
            final View view = findViewByXPath.run().getResult();
            // An element that is not found is reported as a plain false result rather than as an
            // error type.
            if (view == null) {
                Log.error("Unknown dataGrabber touch selector element, element not found based on xpath.");
                onError(new Response(SocketMessageHandler.MessageType.RECEIVE_DATA_GRABBER, new DataGrabberResponse(touchRequest.uid, false)));
                return;
            }

            final int[] screenLocation = new int[2];
            view.getLocationOnScreen(screenLocation);
            // The element's screen bounds: for a view at (100, 200) of size 80x40, this gives left
            // 100, top 200, right 180 and bottom 240.
            final Rect elementLocation = new Rect(screenLocation[0],
                    screenLocation[1],
                    screenLocation[0] + view.getWidth(),
                    screenLocation[1] + view.getHeight());

            final Rect visibleFrame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
            Log.debug("Is element inside visible area of screen?" +
                    " Element l,t,r,b: " + elementLocation.left + ", " + elementLocation.top + ", " + elementLocation.right + ", " + elementLocation.bottom +
                    " | screen l,t,r,b: " + visibleFrame.left + ", " + visibleFrame.top + ", " + visibleFrame.right + ", " + visibleFrame.bottom);

            // Rect.contains demands that the whole element lie inside the visible frame, so a
            // partly hidden or scrolled-off element fails with false instead of being tapped at
            // its edge.
            if (!visibleFrame.contains(elementLocation)) {
                onError(new Response(SocketMessageHandler.MessageType.RECEIVE_DATA_GRABBER, new DataGrabberResponse(touchRequest.uid, false)));
                return;
            }

            // The cutout inset is taken into account only on Q or newer and only in landscape,
            // where a notch can shift the left edge; otherwise the offset stays 0.
            int cutoutLeftOffset = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // if there is a notch on the left side
                int orientation = activity.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    DisplayCutout displayCutout = activity.getWindowManager().getDefaultDisplay().getCutout();
                    if (displayCutout != null) {
                        Log.debug("cutOut left: " + displayCutout.getSafeInsetLeft());
                        Log.debug("cutOut right: " + displayCutout.getSafeInsetRight());
                        Log.debug("cutOut bottom: " + displayCutout.getSafeInsetBottom());
                        Log.debug("cutOut top: " + displayCutout.getSafeInsetTop());

                        Log.debug("cutOut left: " + displayCutout.getBoundingRectLeft());
                        Log.debug("cutOut right: " + displayCutout.getBoundingRectRight());
                        Log.debug("cutOut bottom: " + displayCutout.getBoundingRectBottom());
                        Log.debug("cutOut top: " + displayCutout.getBoundingRectTop());

                        cutoutLeftOffset = displayCutout.getSafeInsetLeft();
                    }
                }
            }

            // Centre of the view: with the bounds above and a 50 px left inset, x = 100 + 40 - 50
            // = 90 and y = 200 + 20 = 220.
            x = screenLocation[0] + (view.getWidth() / 2) - cutoutLeftOffset;
            y = screenLocation[1] + view.getHeight() / 2;
        } else if (touchRequest.coordinates != null) {
            // Fractional coordinates are truncated toward zero by the int cast.
            x = (int) touchRequest.coordinates.x;
            y = (int) touchRequest.coordinates.y;

            // Web coordinates are relative to the web element, so its offsets are added, after the
            // optional dp conversion; for example, with no conversion, (10, 20) plus offsets (30,
            // 40) becomes (40, 60).
            if (metaData != null && metaData.fromWeb) {
                Log.debug("Add webview offset to touch coordinates, leftOffset: " +
                        metaData.elementOffsetLeft + ", topOffset: " + metaData.elementOffsetTop);
                if (coordinatesDP2PX) {
                    Log.debug("Do webview dp2px translation to touch coordinates.");
                    x = SuitestInstrumentalApplication.dp2px(x);
                    y = SuitestInstrumentalApplication.dp2px(y);
                }
                x += metaData.elementOffsetLeft;
                y += metaData.elementOffsetTop;
            }
        } else {
            Log.error("Unknown dataGrabber touch coordinates, nor xpath nor x, y came.");
            onError(new Response(SocketMessageHandler.MessageType.RECEIVE_DATA_GRABBER,
                    new DataGrabberResponse(touchRequest.uid, BasicResponse.ErrorType.SYNTAX_ERROR)));
            return;
        }

        Log.debug("Touch x;y " + x + ";" + y);

        // Every branch either starts a gesture, whose completion replies later, or calls onError,
        // so exactly one reply is sent per accepted request.
        switch (touchRequest.type) {
            case TAP:
                // A tap needs an action; a missing one is a syntax error and no gesture starts.
                if (touchRequest.action == null) {
                    Log.error("Unknown dataGrabber touch action is null.");
                    onError(new Response(SocketMessageHandler.MessageType.RECEIVE_DATA_GRABBER,
                            new DataGrabberResponse(touchRequest.uid, BasicResponse.ErrorType.SYNTAX_ERROR)));
                    break;
                }
                switch (touchRequest.action) {
                    case SINGLE:
                        gestures.tap(application.getCurrentActivity(), x, y);
                        break;
                    case LONG:
                        gestures.longPress(application.getCurrentActivity(), x, y);
                        break;
                    case DOUBLE:
                        gestures.doubleTap(application.getCurrentActivity(), x, y);
                        break;
                    default:
                        Log.error("Unknown dataGrabber touch action: " + touchRequest.action);
                        onError(new Response(SocketMessageHandler.MessageType.RECEIVE_DATA_GRABBER,
                                new DataGrabberResponse(touchRequest.uid, BasicResponse.ErrorType.SYNTAX_ERROR)));
                        break;
                }
                break;
            case SCROLL:
                // Distance is narrowed to float as Gestures expects; direction is passed through
                // unchecked.
                gestures.scroll(application.getCurrentActivity(), x, y, touchRequest.direction, (float) touchRequest.distance);
                break;
            case SWIPE:
                gestures.fling(application.getCurrentActivity(), x, y,
                        touchRequest.direction, (float) touchRequest.distance, (float) touchRequest.duration);
                break;
            default:
                Log.error("Unknown dataGrabber touch type: " + touchRequest.type);
                onError(new Response(SocketMessageHandler.MessageType.RECEIVE_DATA_GRABBER,
                        new DataGrabberResponse(touchRequest.uid, BasicResponse.ErrorType.LINE_TYPE_NOT_SUPPORTED)));
                break;
        }
    }

    /**
     * Clears the busy slot before replying, so a request sent in reaction to this reply is
     * accepted.
     */
    private void onError(final Response response) {
        touchRequestInExecution = null;
        responseInterface.respond(response);
    }

    /**
     * Called by Gestures when a started gesture ends; it sends a success reply with the running
     * request's uid and then frees the slot.
     */
    @Override
    public void onGestureFinished() {
        Log.debug("on gesture finished");
        responseInterface.respond(new Response(SocketMessageHandler.MessageType.RECEIVE_DATA_GRABBER,
                new DataGrabberResponse(touchRequestInExecution.uid)));
        touchRequestInExecution = null;
    }

    /**
     * Sink for every reply this class produces, including the rejection of overlapping requests.
     */
    public interface ResponseInterface {

        void respond(final Response response);
    }

    /**
     * Describes where coordinates came from; when fromWeb is true, the element offsets, already in
     * screen pixels, are added after the optional dp2px conversion.
     */
    public static class TouchMetaData {

        final boolean fromWeb;
        final int elementOffsetLeft;
        final int elementOffsetTop;

        public TouchMetaData(final boolean fromWeb, final int elementOffsetLeft, final int elementOffsetTop) {
            this.fromWeb = fromWeb;
            this.elementOffsetLeft = elementOffsetLeft;
            this.elementOffsetTop = elementOffsetTop;
        }

    }
}
