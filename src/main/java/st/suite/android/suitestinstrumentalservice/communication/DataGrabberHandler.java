/*
 * Serves data grabber requests: actions and queries on the current screen's elements, the device
 * location, touches, and fixed-interval repeats of such requests. A raw JSON message is parsed
 * into a DataGrabberRequest and dispatched by type. Element work first turns the selectors into an
 * XPath. Focus and set text then search the live view tree, while props, exists and visible search
 * the activity's XML. Replies go out as RECEIVE_DATA_GRABBER responses keyed by the request uid. A
 * non-zero repeatInterval re-runs the request on the main thread through a scheduler, and
 * CANCEL_INTERVAL stops a repeat by uid.
 */
package st.suite.android.suitestinstrumentalservice.communication;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.w3c.dom.Element;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPathExpressionException;

import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.suitestinstrumentalservice.communication.SocketMessageHandler.MessageType;
import st.suite.android.suitestinstrumentalservice.communication.helpers.LocationHelper;
import st.suite.android.suitestinstrumentalservice.communication.model.AdminCommand;
import st.suite.android.suitestinstrumentalservice.communication.model.DataGrabberRequest;
import st.suite.android.suitestinstrumentalservice.communication.model.response.AdminCommandResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.BasicResponse.ErrorType;
import st.suite.android.suitestinstrumentalservice.communication.model.response.DataGrabberResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.Response;
import st.suite.android.suitestinstrumentalservice.exceptions.InvalidSelectorsException;
import st.suite.android.suitestinstrumentalservice.util.AbstractFindElementsByXPath;
import st.suite.android.suitestinstrumentalservice.util.Log;
import st.suite.android.suitestinstrumentalservice.view_util.AbstractFindViewByXPath;
import st.suite.android.suitestinstrumentalservice.view_util.AbstractPreviewLayer;

class DataGrabberHandler extends AbstractRequestHandler {

    /**
     * Scheduled repeats, keyed by the uid of the request that started them. It stays null until
     * the first repeat is scheduled and is created together with the executor.
     */
    private SparseArray<ScheduledFuture<?>> periodicalRequests;
    /**
     * Created on first use and shared by every repeating request.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    /**
     * Created on the first TOUCH request and reused. Its responses are sent straight to the
     * socket.
     */
    private TouchHandler touchHandler;
    /**
     * Bound to the main looper. Each scheduled run posts its work through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    DataGrabberHandler(SuitestInstrumentalApplication application) {
        super(application);
    }

    /**
     * A JsonSyntaxException is answered with a SYNTAX_ERROR reply for the uid and reported as
     * handled by returning true. Any other exception returns false, as in the base class.
     */
    @Override
    public boolean onExceptionResponded(final Gson gson, final int uid, final Exception e) {
        if (e instanceof JsonSyntaxException) {
            application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER, new DataGrabberResponse(uid, ErrorType.SYNTAX_ERROR)));
            return true;
        }
        return false;
    }

    void onDataGrab(final Gson gson, final String message) {
        final DataGrabberRequest dataGrabberRequest = gson.fromJson(message, DataGrabberRequest.class);
        // The raw text is kept on the request because TOUCH hands it to TouchHandler to parse
        // again.
        dataGrabberRequest.originalMessage = message;
        // A request without a type is answered LINE_TYPE_NOT_SUPPORTED and goes no further.
        if(dataGrabberRequest.type == null) {
			Log.error("Unknown dataGrabber type, type is null.");
			application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER,
					new DataGrabberResponse(dataGrabberRequest.uid, ErrorType.LINE_TYPE_NOT_SUPPORTED)));
			return;
		}
      onDataGrab(gson, dataGrabberRequest);
    }

    @Nullable
    private String generateXPath(AdminCommand.Selectors selector) {
        if (selector == null) {
            return null;
        }
        final String xpath;
        try {
            xpath = AbstractPreviewLayer.buildXPathFromSelectors(selector);
        } catch (InvalidSelectorsException e) {
            return null;
        }
        if (TextUtils.isEmpty(xpath)) {
            return null;
        }
        Log.debug("dataGrabber final xpath: " + xpath);
        return xpath;
    }

    /**
     * Runs one pass of a request. Scheduled repeats call this same method with the same request
     * object, whose repeatInterval is zero by then.
     */
    private void onDataGrab(Gson gson, final DataGrabberRequest dataGrabberRequest) {
        switch(dataGrabberRequest.type) {
            case FOCUS_ELEMENT:
            case SET_TEXT:
                final String xpath = generateXPath(dataGrabberRequest.selector);
                // A null selector yields a null XPath, so the selector is known to be non-null
                // past this check.
                if (xpath == null) {
                    application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER,
                            new DataGrabberResponse(dataGrabberRequest.uid, ErrorType.SYNTAX_ERROR)));
                    return;
                }
                // The activity is only checked for null here. The search itself starts from the
                // current root view.
                final Activity activity = application.getCurrentActivity();
                if (activity == null) {
                    Log.error("Activity is null.");
                    application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER,
                            new DataGrabberResponse(dataGrabberRequest.uid, ErrorType.INTERNAL_ERROR)));
                    return;
                }
                // The empty body makes an anonymous subclass of the abstract finder, and run()
                // leaves the matched view or null as its result. ifMultipleFoundReturn is passed
                // minus one, so a value of 3 is passed as 2.
                final AbstractFindViewByXPath findViewByXPath = new AbstractFindViewByXPath(
                        application.getCurrentActivityRootView(), xpath, dataGrabberRequest.selector.ifMultipleFoundReturn - 1) {
                }.run();
                final View view = findViewByXPath.getResult();
                if (view == null) {
                    Log.error("Element not found.");
                    application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER,
                            new DataGrabberResponse(dataGrabberRequest.uid, ErrorType.INTERNAL_ERROR)));
                    // This uses break rather than return, so a repeating request stays scheduled
                    // when the view is missing. The error returns above skip scheduling.
                    break;
                }
                switch (dataGrabberRequest.type) {
                    case FOCUS_ELEMENT:
                        // requestFocus() reports whether the view actually took focus, and false
                        // becomes an INTERNAL_ERROR reply.
                        if (view.requestFocus()) {
                            application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER,
                                new DataGrabberResponse(dataGrabberRequest.uid, true).setFocusElement(true)));
                        } else {
                            Log.error("Cannot obtain focus on element.");
                            application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER,
                                new DataGrabberResponse(dataGrabberRequest.uid, ErrorType.INTERNAL_ERROR)));
                        }
                        break;
                    case SET_TEXT:
                        // Only EditText views accept the text. Any other view gets
                        // ELEMENT_NOT_SUPPORTED.
                        if (view instanceof EditText) {
                            ((EditText) view).setText(dataGrabberRequest.value);
                            application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER,
                                    new DataGrabberResponse(dataGrabberRequest.uid, true).setSetText(true)));
                        } else {
                            Log.error("View is not instance of EditText.");
                            application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER,
                                new DataGrabberResponse(dataGrabberRequest.uid, ErrorType.ELEMENT_NOT_SUPPORTED)));
                        }
                        break;
                    default:
                        break;
                }
                break;
            case ELEMENT_PROPS:
            case ELEMENT_EXISTS:
            case ELEMENT_VISIBLE:
                final String xPath = generateXPath(dataGrabberRequest.selector);
                if (xPath == null) {
                    application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER, new DataGrabberResponse(dataGrabberRequest.uid, ErrorType.SYNTAX_ERROR)));
                    return;
                }
                // These three types search an XML snapshot of the activity instead of the view
                // tree, so the callbacks below receive DOM Elements.
                final String xml = application.getCurrentActivityXml();
                final AbstractFindElementsByXPath findElementsByXPath = new AbstractFindElementsByXPath(xml) {
                    @Override
                    public void onElementFound(Element element, int elementsFound) {
                        // The outer request type picks the reply. Exists answers true, visible
                        // answers the isVisible flag computed by AdminCommandResponse.Info, and
                        // props answers the whole Info.
                        switch (dataGrabberRequest.type) {
                            case ELEMENT_EXISTS:
                                application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER, new DataGrabberResponse(dataGrabberRequest.uid, true)));
                                return;
                            case ELEMENT_VISIBLE:
                                AdminCommandResponse.Info info = new AdminCommandResponse.Info(element);
                                application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER,
                                        new DataGrabberResponse(dataGrabberRequest.uid).setElementVisible(info.isVisible)));
                                return;
                            case ELEMENT_PROPS:
                                application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER, new DataGrabberResponse(dataGrabberRequest.uid, new AdminCommandResponse.Info(element))));
                                return;
                            default:
                                return;
                        }
                    }

                    @Override
                    public void onElementNotFound() {
                        // A search that finds nothing is a normal reply with a false result, not
                        // an error.
                        application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER, new DataGrabberResponse(dataGrabberRequest.uid, false)));
                    }

                    @Override
                    public void onXPathExpressionException(XPathExpressionException e) {
                        Log.error("", e);
                        application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER,
                                new DataGrabberResponse(dataGrabberRequest.uid, ErrorType.SYNTAX_ERROR)));
                    }
                };
                // The same minus-one adjustment as the view search applies here:
                // ifMultipleFoundReturn 1 is passed as 0.
                findElementsByXPath.find(xPath, dataGrabberRequest.selector.ifMultipleFoundReturn - 1);
                break;
            case LOCATION:
                application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER, new DataGrabberResponse(dataGrabberRequest.uid, new LocationHelper(application).getActualValue())));
                break;

            case TOUCH:
                if (touchHandler == null) {
                    touchHandler = new TouchHandler(application, new TouchHandler.ResponseInterface() {
                        @Override
                        public void respond(Response response) {
                            application.sendToSocket(response);
                        }
                    });
                }
                // TouchHandler parses the raw message itself instead of using the request parsed
                // here.
                touchHandler.onTouch(gson, dataGrabberRequest.originalMessage);
                break;

            case CANCEL_INTERVAL:
                // The uid to cancel comes from the cancelInterval field, not from this request's
                // own uid. No reply is sent for a cancel.
                int cancelUid = dataGrabberRequest.cancelInterval;
                Log.debug("Attempts to cancel task uid: "+ cancelUid + ", periodicalRequests are null: "+(periodicalRequests == null));
                // we have nothing to do
                if(periodicalRequests == null) {
                    break;
                }
                // we have some task to cancel
                if(periodicalRequests.indexOfKey(cancelUid) > -1) {
                    Log.debug("Cancelling uid: "+ cancelUid);
                    // cancel(true) allows interrupting the executor thread, and the entry is then
                    // dropped from the map.
                    periodicalRequests.get(cancelUid).cancel(true);
                    periodicalRequests.remove(cancelUid);
                }
                break;

            default:
				// Known types without a case here also get LINE_TYPE_NOT_SUPPORTED and are never
				// scheduled.
				Log.error("Unknown dataGrabber type: " + dataGrabberRequest.type);
				application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER,
						new DataGrabberResponse(dataGrabberRequest.uid, ErrorType.LINE_TYPE_NOT_SUPPORTED)));
				return;
        }

        // Only passes that leave the switch by break reach this point.
        if(dataGrabberRequest.repeatInterval != 0) {
            scheduleTask(gson, dataGrabberRequest);
        }
    }

    private void scheduleTask(final Gson gson, final DataGrabberRequest dataGrabberRequest) {
        if(scheduledThreadPoolExecutor == null) {
            // The executor and the map are created together, so periodicalRequests is non-null
            // whenever the executor exists.
            scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(0);
            periodicalRequests = new SparseArray<ScheduledFuture<?>>();
        }

        final int interval = dataGrabberRequest.repeatInterval;
        // Zeroed before scheduling because each scheduled run calls onDataGrab with this same
        // object. A non-zero value there would start a new repeat on every run.
        dataGrabberRequest.repeatInterval = 0;

        final ScheduledFuture<?> scheduledFuture;
        try {
            // The first run comes one interval after this one; the interval is in milliseconds.
            // Each run is handed to the main thread, the only one that may touch the views.
            scheduledFuture = scheduledThreadPoolExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onDataGrab(gson, dataGrabberRequest);
                        }
                    });
                }
            }, interval, interval, TimeUnit.MILLISECONDS);
        }
        catch(Exception e) {
            // scheduleAtFixedRate throws IllegalArgumentException for a period of zero or less. A
            // negative repeatInterval such as -500 therefore ends here with an INTERNAL_ERROR
            // reply.
            Log.debug("Could not schedule periodical task: "+e.getMessage());
            application.sendToSocket(new Response(MessageType.RECEIVE_DATA_GRABBER,
                    new DataGrabberResponse(dataGrabberRequest.uid, ErrorType.INTERNAL_ERROR)));
            return;
        }

        // Stored under the request uid so that a later CANCEL_INTERVAL naming that uid can stop
        // it. A second repeat with the same uid replaces the stored future in the map.
        periodicalRequests.put(dataGrabberRequest.uid, scheduledFuture);
    }

}
