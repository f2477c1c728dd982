/*
 * Abstract WebSocket client that connects the device to the backend path "/device", registers
 * itself on open and forwards incoming messages to the Main caller. After opening it runs a timer
 * that pings every 5 seconds and treats the link as dead when no ping or pong frame has arrived
 * for 10 seconds. On close it reports the status to the caller and, depending on the close code,
 * either stops or polls the backend's HTTP alive URL on a single worker thread until the server
 * answers, then calls the subclass's onReconnect. The connection status is a static field shared
 * by all instances.
 */
package st.suite.android.comm.web_socket;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ServerHandshake;

import st.suite.android.comm.Main;
import st.suite.android.comm.http.ErrorReporting;
import st.suite.android.comm.http.Send;
import st.suite.android.comm.util.Constants;
import st.suite.android.comm.web_socket.deserializers.ReceivedSocketMessagesDeserializer;
import st.suite.android.comm.web_socket.model.ReceivedSocketMessage;
import st.suite.android.comm.web_socket.model.Register;
import st.suite.android.comm.web_socket.model.SuitestDriveConfig;
import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.suitestinstrumentalservice.communication.model.BasicRequest;
import st.suite.android.suitestinstrumentalservice.communication.model.response.BasicResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.Response;
import st.suite.android.suitestinstrumentalservice.log_capture.LogHandler;
import st.suite.android.suitestinstrumentalservice.util.Log;

/**
 * Created for each websocket connection
 */
public abstract class WebSocketClient extends org.java_websocket.client.WebSocketClient {

    /**
     * Close code in the application range; onClose treats it like a normal close and does not
     * reconnect.
     */
    public static final int CLOSE_CODE_APP_GOES_BACKGROUND = 3406;

    private static final String VIRTUAL_CONTROL = "/device";

    public enum MessageType {
        RECEIVE_PING("ping"),
        SEND_PONG("pong"),
        SEND_REGISTER("register"),
        RECEIVE_DEVICE_STATUS("deviceStatus");

        public final String socketType;

        MessageType(String socketType) {
            this.socketType = socketType;
        }
    }

    public enum ConnectionStatus {SERVICE_CONNECTED, SERVICE_CONNECTING, SERVICE_OFFLINE}

    /**
     * Static, so it holds the status set by whichever instance last opened or closed, and
     * getConnectionStatus reads it without an instance.
     */
    private static ConnectionStatus connectionStatus = ConnectionStatus.SERVICE_OFFLINE;

    /**
     * One shared Gson with a custom deserializer for incoming messages; it also serializes
     * outgoing responses and is exposed by getGson.
     */
    private final static Gson gson = new GsonBuilder().registerTypeAdapter(ReceivedSocketMessage.class, new ReceivedSocketMessagesDeserializer()).create();

    private final SuitestDriveConfig suitestDriveConfig;

    private Timer timerIfSocketAlive;
    private TimerTask taskIfSocketAlive;
    /**
     * Time of the last ping or pong frame, written in the library's callbacks and read on the
     * timer thread, hence volatile.
     */
    private volatile long lastWebSocketPingTs;
    private boolean noConnection; // set to true when we're ever sure we have no connection
    private ExecutorService socketService;
    /**
     * Ends up mirroring the latest isRunningTest flag from device status messages.
     */
    private boolean isTestRunning;
    private final Main caller;


    protected WebSocketClient(SuitestDriveConfig suitestDriveConfig, Draft draft, Main caller) throws URISyntaxException, IOException {
        // Connects to backendSocket plus "/device" with no extra headers and a 5000 ms connect
        // timeout.
        super(new URI(suitestDriveConfig.backendSocket + VIRTUAL_CONTROL), draft, null, 5000);
        String serverUrl = suitestDriveConfig.backendSocket;
        Log.socket("New websocket client constructor, server url: " + serverUrl);
        // Any URL containing "wss" gets an explicitly created SSL socket from the default context;
        // if that context cannot be obtained, the error is reported and no socket is set here.
        if (serverUrl.contains("wss")) {
            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getDefault();
            } catch (Exception e) {
                Log.socketError("Cannot create SSLContext.", e);
                ErrorReporting.sendException(e);
            }
            if (sslContext != null) {
                SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket();

                Uri serverUri = Uri.parse(serverUrl);
                // From API N, the host parsed from backendSocket is set as the SNI server name, so
                // a server that hosts several names can pick the matching certificate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Log.socket("Web socket server SNI host name: " + serverUri.getHost());
                    SNIHostName serverName = new SNIHostName(serverUri.getHost());
                    List<SNIServerName> serverNames = new ArrayList<>(1);
                    serverNames.add(serverName);
                    SSLParameters params = sslSocket.getSSLParameters();
                    params.setServerNames(serverNames);
                    sslSocket.setSSLParameters(params);
                }

                setSocket(sslSocket);
            }
        }

        this.suitestDriveConfig = suitestDriveConfig;
        this.caller = caller;
    }


    public SuitestDriveConfig getSuitestDriveConfig() {
        return suitestDriveConfig;
    }

    @Override
    protected void onSetSSLParameters(SSLParameters sslParameters) {
        // The library's SSL parameter setup runs only above API M, that is from N on; lower
        // versions get the manual host name check in onOpen instead, since both tests split at the
        // same version.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            super.onSetSSLParameters(sslParameters);
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        Log.socket("On open WebSocket(" + System.identityHashCode(this) + ") connection");

        // older platforms don't verify the host name during the handshake, so it is checked here
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            SSLSocket socket = (SSLSocket) getSocket();
            SSLSession session = socket.getSession();
            // The session's certificate must match the fixed wildcard pattern; otherwise the
            // connection is closed before the timer starts or registration is sent.
            if (!hv.verify("*.backend.example", session)) {
                Principal peerPrincipal = null;
                try {
                    peerPrincipal = session.getPeerPrincipal();
                } catch (SSLPeerUnverifiedException e) {
                    Log.error(e.getMessage());
                }
                Log.error("Expected *.backend.example, found " + peerPrincipal, new SSLHandshakeException("*.backend.example, found " + peerPrincipal));
                close(CloseFrame.NORMAL);
                return;
            }
            Log.debug("Socket hostname validated.");
        }

        // Seeding the timestamp with the open time gives the first isAlive check a full 10 second
        // window.
        lastWebSocketPingTs = System.currentTimeMillis();
        timerIfSocketAlive = new Timer();
        taskIfSocketAlive = new TimerTask() {
            @Override
            public void run() {
                // Each tick, every 5000 ms starting now, either sends a ping frame or, when
                // isAlive fails, closes and runs onClose with code 1, which the switch sends down
                // the reconnect path.
                if (!isAlive()) {
                    Log.socket("WebSocket silently died (probably by horrible death).");
                    close();
                    onClose(1, "", false);
                } else {
                    sendFrame(new PingFrame());
                }
            }
        };
        timerIfSocketAlive.scheduleAtFixedRate(taskIfSocketAlive, new Date(), 5000);

        caller.sendToIL(ConnectionStatus.SERVICE_CONNECTED.name(), null, null);
        connectionStatus = ConnectionStatus.SERVICE_CONNECTED;

        // Registration is the first message sent, after the status has been set to connected.
        register();
    }

    private void register() {
        // The register payload carries the app id, the remote id, the platform name and the
        // library version.
        Response response = new Response(MessageType.SEND_REGISTER.socketType, new Register(suitestDriveConfig.appId,
                suitestDriveConfig.remoteId, Constants.platform, SuitestInstrumentalApplication.getLibraryVersion(SuitestInstrumentalApplication.getApplication())));
        send(response);
    }

    @Override
    public void onMessage(String message) {
        // Messages containing "ping" are not logged, so keep-alive traffic does not fill the log.
        if (!message.contains("ping"))
            Log.socket(WebSocketClient.class.getSimpleName() + ": " + LogHandler.FORBIDDEN_MESSAGE_PART_GOT + message);
        final ReceivedSocketMessage receivedSocketMessage = gson.fromJson(message, ReceivedSocketMessage.class);

        // Only typed messages are inspected here; a null type goes straight to the caller.
        if (receivedSocketMessage.type != null) {
            switch (receivedSocketMessage.type) {
                case RECEIVE_DEVICE_STATUS:
                    // Net effect: isTestRunning becomes equal to the received isRunningTest flag.
                    if (receivedSocketMessage.data.isRunningTest && !isTestRunning) {
                        isTestRunning = true;
                    } else if (!receivedSocketMessage.data.isRunningTest) {
                        isTestRunning = false;
                    }
                    break;
                case RECEIVE_PING:
                    // A ping is answered with a pong carrying the same value and is not forwarded
                    // to the caller.
                    send(new Response(MessageType.SEND_PONG.socketType, receivedSocketMessage.value));
                    return;
            }
        }

        // Device status and every other message reach the caller with the raw type, the raw data
        // string and that data parsed as a BasicRequest.
        caller.sendToIL(receivedSocketMessage.stringType, receivedSocketMessage.stringData, gson.fromJson(receivedSocketMessage.stringData, BasicRequest.class));
    }


    @Override
    public void onWebsocketPong(WebSocket conn, Framedata f) {
        super.onWebsocketPong(conn, f);
        lastWebSocketPingTs = System.currentTimeMillis();
    }

    @Override
    public void onWebsocketPing(WebSocket conn, Framedata f) {
        super.onWebsocketPing(conn, f);
        lastWebSocketPingTs = System.currentTimeMillis();
    }

    private boolean isAlive() {
        long currentTs = System.currentTimeMillis();
        // Alive while less than 10 s have passed since the last ping or pong: with the last frame
        // at 1000 ms, the link is alive at 10999 ms and dead at 11000 ms.
        return currentTs < (lastWebSocketPingTs + 10 * 1000);
    }

    public void send(Response response) {
        send(response, true);
    }

    @Nullable
    public static String formatResponse(Response response) {
        String messageData;
        try {
            messageData = gson.toJson(response.message);
        } catch (Exception e) {
            Log.error(e);
            // If serialization fails, a BasicResponse is replaced by a FAIL with INTERNAL_ERROR
            // for the same uid, so the request still gets an answer; any other message yields
            // null.
            if (response.message instanceof BasicResponse) {
                messageData = String.format("[\"%s\",%s]",
                        response.type,
                        gson.toJson(new BasicResponse(
                                ((BasicResponse)response.message).uid,
                                BasicResponse.Result.FAIL,
                                BasicResponse.ErrorType.INTERNAL_ERROR)));
                return messageData;
            }
            else {
                return null;
            }
        }
        messageData = String.format("[\"%s\",%s]", response.type, messageData);
        return messageData;
    }

    public void send(Response response, boolean logCommand) {
        String messageData = formatResponse(response);
        if (logCommand) {
            Log.socket(LogHandler.FORBIDDEN_MESSAGE_PART_SEND + messageData, response);
        }
        // A null result from formatResponse may still be logged, but it is never sent.
        if (messageData != null) {
            send(messageData);
        }
    }

    @Override
    public void onClose(int status, String message, boolean remote) {
        Log.socket("On close WebSocket (" + System.identityHashCode(this) + ") connection, code: " + status + ", message: " + message + ", remote: " + remote);

        // The timer is stopped first, even for closes ignored below, so no further pings or
        // liveness checks run.
        if (taskIfSocketAlive != null) {
            taskIfSocketAlive.cancel();
            taskIfSocketAlive = null;
            timerIfSocketAlive.cancel();
        }

        // When the library already reports the socket as closed, the status updates and the
        // reconnect are skipped.
        if (isClosed()) {
            Log.socket("WebSocketClient already closed (" + System.identityHashCode(this) + "), ignore.");
            return;
        }

        caller.sendToIL(ConnectionStatus.SERVICE_OFFLINE.name(), null, null);
        connectionStatus = ConnectionStatus.SERVICE_OFFLINE;

        // NORMAL, 3401, 3404, 3405 and CLOSE_CODE_APP_GOES_BACKGROUND stop without reconnecting;
        // any other code, including 1 from the liveness timer, reaches default and reconnects,
        // since case order does not affect matching.
        switch (status) {
            case -1: //there is no connection then
                // noConnection is set only by onError on UnknownHostException; without it a -1
                // close stops, and with it the code falls through to reconnect.
                if (!noConnection) {
                    Log.socket("WebSocketClient - onClose: -1, no connection problem.");
                    closeWithoutReconnect();
                    break;
                }
                // falls through: wait for the server and reconnect
            default:
                caller.sendToIL(ConnectionStatus.SERVICE_CONNECTING.name(), null, null);
                connectionStatus = ConnectionStatus.SERVICE_CONNECTING;
                // A fresh single-thread executor is created when none exists or when the last one
                // was shut down after a reconnect.
                if (socketService == null || socketService.isShutdown())
                    socketService = Executors.newSingleThreadExecutor();
                socketService.submit(new Runnable() {
                    @Override
                    public void run() {
                        boolean serverAlive;
                        do {
                            String url = suitestDriveConfig.backendHttpAlive;
                            Log.debug("Wait for server on url: " + url);
                            Send http = new Send()
                                    .setConnectTimeout(1000)
                                    .setReadTimeout(1000);
                            try {
                                http.start(url);
                            } catch (IOException e) {

                            }
                            // Only HTTP 401 counts as the server being up; any other code, or a
                            // request that fails within its 1000 ms timeouts, sleeps 1 s and
                            // retries, with no limit on attempts.
                            serverAlive = http.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED;
                            Log.debug("Wait for server, response code: " + http.getResponseCode());
                            if (!serverAlive)
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                        } while (!serverAlive);

                        // onReconnect runs on the worker thread; the shutdown afterwards lets that
                        // thread end once this task returns.
                        onReconnect(suitestDriveConfig);
                        socketService.shutdown();
                    }
                });
                break;
            case CloseFrame.NORMAL:
            case 3401:
            case 3404:
            case 3405:
            case CLOSE_CODE_APP_GOES_BACKGROUND:
                closeWithoutReconnect();
                break;
        }
    }


    public static Gson getGson() {
        return gson;
    }

    /**
     * Shutting down stops the executor from taking new tasks; onClose creates a new one the next
     * time it needs to reconnect.
     */
    private void closeWithoutReconnect() {
        if (socketService != null)
            socketService.shutdown();
    }

    /**
     * Called on the reconnect worker thread with this client's config once the alive URL has
     * returned 401.
     */
    public abstract void onReconnect(SuitestDriveConfig suitestDriveConfig);


    public static ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }


    @Override
    public synchronized void onError(Exception e) {
        // An unknown host sets noConnection, which changes how a later -1 close is handled.
        if (e instanceof UnknownHostException) {
            noConnection = true;
            Log.socket("No internet connection, login failed.");
        } else if (e instanceof WebsocketNotConnectedException) {
            Log.socket("Socket not closed, wasn't opened.");
        } else {
            Log.socketError("WebSocket.onError()", e);
            ErrorReporting.sendException(e);
        }
    }

}
