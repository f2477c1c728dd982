/*
 * Feeds the application's status display from two sources. Device status messages from the backend
 * are parsed and forwarded. The socket service's own connecting, connected and offline events are
 * mapped to connection status types.
 */
package st.suite.android.suitestinstrumentalservice.communication;

import com.google.gson.Gson;

import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.suitestinstrumentalservice.communication.SocketMessageHandler.MessageType;
import st.suite.android.suitestinstrumentalservice.communication.model.DeviceStatus;
import st.suite.android.suitestinstrumentalservice.communication.model.DeviceStatus.Type;

class DeviceStatusHandler extends AbstractRequestHandler {

    /**
     * Static, so the last connection status is shared by every instance. It starts as offline.
     */
    private static Type connectionStatus = Type.WS_SERVICE_OFFLINE;

    DeviceStatusHandler(SuitestInstrumentalApplication application) {
        super(application);
    }

    void onBEDeviceStatus(final Gson gson, final String message) {
        final DeviceStatus deviceStatus = gson.fromJson(message, DeviceStatus.class);
        // A running test hides the pointer before the backend status and its planned-tests flag
        // are applied.
        if (deviceStatus.isRunningTest) application.hidePointer();
        application.setStatus(deviceStatus.type, deviceStatus.hasPlannedTests);
    }

    void onServiceDeviceStatus(MessageType type) {
        switch (type) {
            // Connecting and offline also clear any highlight. Connected keeps it.
            case SERVICE_CONNECTING:
                connectionStatus = Type.WS_SERVICE_CONNECTING;
                application.clearHighlight();
                break;
            case SERVICE_CONNECTED:
                connectionStatus = Type.WS_SERVICE_CONNECTED;
                break;
            case SERVICE_OFFLINE:
                connectionStatus = Type.WS_SERVICE_OFFLINE;
                application.clearHighlight();
                break;
            // Other message types keep the previous status, which is still sent again below with
            // false as the second argument.
            default:
                break;
        }

        application.setStatus(connectionStatus, false);
    }

}
