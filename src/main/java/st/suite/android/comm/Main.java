/*
 * Owns the web socket client and passes incoming socket messages to the app's listener on a given
 * Handler. ConfigLoader calls onConfigLoaded, which opens a socket when connections are enabled
 * and the config differs from the current one. Going to background schedules a delayed close, and
 * a connectSocket within the delay cancels it and keeps the open socket. webSocketCreationLock
 * serialises creating, closing and the checks of the background flag. While that flag is set,
 * incoming messages are held back from the listener.
 */
package st.suite.android.comm;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.drafts.Draft_6455;

import st.suite.android.comm.web_socket.WebSocketClient;
import st.suite.android.comm.web_socket.model.SuitestDriveConfig;
import st.suite.android.suitestinstrumentalservice.communication.SocketMessageHandler;
import st.suite.android.suitestinstrumentalservice.communication.model.BasicRequest;
import st.suite.android.suitestinstrumentalservice.communication.model.response.BasicResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.Response;
import st.suite.android.suitestinstrumentalservice.log_capture.LogHandler;
import st.suite.android.suitestinstrumentalservice.util.Log;

public class Main {
    private final Handler handler;
    private final MessageListener messageListener;
    private final boolean socketConnectionEnabled;

    private final ConfigLoader configLoader;

    @Nullable
    private WebSocketClient webSocketClient;
    @Nullable
    private ScheduledExecutorService es;

    /**
     * True from a background close request until its delayed close runs or connectSocket clears
     * it; volatile because sendToIL reads it without the lock.
     */
    private volatile boolean appOnBackgroundWithConnectedSocket;
    private final Object webSocketCreationLock = new Object();

    public Main(Context context, MessageListener messageListener, Handler handler,
                boolean socketConnectionEnabled) {
        this.handler = handler;
        this.messageListener = messageListener;
        this.socketConnectionEnabled = socketConnectionEnabled;
        configLoader = new ConfigLoader(this, context);
    }

    public void send(Response response) {
        send(response, true);
    }

    public void send(Response response, boolean log) {
        // A status query never reaches the socket: the listener receives the client's connection
        // status name as the message type, with no data.
        if (SocketMessageHandler.MessageType.SERVICE_GIMME_CURRENT_STATUS.socketType.equals(response.type)) {
            sendToIL(WebSocketClient.getConnectionStatus().name(), null, null);
        } else {
            if (webSocketClient != null) {
                webSocketClient.send(response, log);
            } else {
                Log.warning(LogHandler.FORBIDDEN_MESSAGE_PART_SEND + " Message not send, socket is null " + response.type);
            }
        }
    }

    public void connectSocket() {
        synchronized (webSocketCreationLock) {
            // A pending background close is cancelled by shutting down its executor, which drops
            // the scheduled task and keeps the existing socket instead of building a new one.
            if (appOnBackgroundWithConnectedSocket) {
                appOnBackgroundWithConnectedSocket = false;
                if (es != null) {
                    es.shutdownNow();
                    es = null;
                }
            } else {
                // Otherwise a fresh client is built from whatever config ConfigLoader currently
                // holds.
                createNewWebSocketAndConnect(ConfigLoader.getCurrentlyLoadedConfig());
            }
        }
    }

    private void createNewWebSocketAndConnect(final SuitestDriveConfig suitestDriveConfig) {
        try {
            synchronized (webSocketCreationLock) {
                // The previous client is closed before the field is overwritten, since nothing
                // else here keeps a reference to it.
                if (webSocketClient != null) {
                    webSocketClient.close();
                }
                webSocketClient = new WebSocketClient(suitestDriveConfig, new Draft_6455(), this) {
                    @Override
                    public void onReconnect(final SuitestDriveConfig suitestDriveConfig) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                createNewWebSocketAndConnect(suitestDriveConfig);
                            }
                        });
                    }
                };
                webSocketClient.connect();
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public void closeSocket(final int closeCode) {
        // app went to background: close the socket only after a delay
        if (closeCode == WebSocketClient.CLOSE_CODE_APP_GOES_BACKGROUND) {
            Log.debug("Schedule socket close.");
            appOnBackgroundWithConnectedSocket = true;
            // The executor is created on first use and then reused; connectSocket and destroy shut
            // it down and null it.
            if (es == null) {
                es = Executors.newScheduledThreadPool(1);
            }
            es.schedule(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (webSocketCreationLock) {
                                    Log.debug("Close socket from scheduled task.");
                                    // Checked again under the lock, so a connectSocket that
                                    // cleared the flag during the 10000 ms wait prevents the
                                    // close.
                                    if (appOnBackgroundWithConnectedSocket) {
                                        appOnBackgroundWithConnectedSocket = false;
                                        closeSocketConfirmed(closeCode);
                                    }
                                }
                            }
                        },
                    10000,
                    TimeUnit.MILLISECONDS);
        } else {
            // Any other close code closes at once.
            closeSocketConfirmed(closeCode);
        }
    }

    private void closeSocketConfirmed(int closeCode) {
        synchronized (webSocketCreationLock) {
            if (webSocketClient != null) {
                webSocketClient.close(closeCode);
                // Nulled so send logs a warning instead of using a closed client, and
                // onConfigLoaded treats the socket as absent.
                webSocketClient = null;
            }
        }
    }

    public void sendToIL(final String type, final String data, @Nullable BasicRequest request) {
        // While a background close is pending, messages are not passed on. A request with a
        // nonzero uid gets a FAIL response with APP_ON_BACKGROUND, and one with uid 0, or no
        // request, gets no reply.
        if (appOnBackgroundWithConnectedSocket) {
            Log.warning("Message came when app on background, response with fail, type: " + type);
            if (request != null && request.uid != 0) {
                send(new Response(type, new BasicResponse(request.uid, BasicResponse.Result.FAIL, BasicResponse.ErrorType.APP_ON_BACKGROUND)), true);
            }
            return;
        }
        // Posted so the listener runs on the handler's thread, whatever thread the message arrived
        // on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                messageListener.onMessage(type, data);
            }
        });
    }

    public void getConfig(@NonNull ConfigLoader.OnConfigLoadedListener onConfigLoadedListener) {
        configLoader.getConfig(onConfigLoadedListener);
    }

    public int countConfigReloadAttempts() {
        return configLoader.countConfigReloadAttempts();
    }

    public void reloadConfig(ConfigLoader.ConfigReloadType type) {
        configLoader.reloadConfig(type);
    }

    /**
     * Called by ConfigLoader, with null after a failed load, which leaves the socket untouched.
     */
    void onConfigLoaded(SuitestDriveConfig suitestDriveConfig) {
        Log.debug("websocket client: " + webSocketClient);
        // A new socket is made only when connections are enabled, the config is non-null, and
        // there is no usable client or its config differs by equals; the same config with an open
        // client keeps the current connection.
        if (socketConnectionEnabled &&
                suitestDriveConfig != null &&
                (webSocketClient == null ||
                        webSocketClient.isClosed() ||
                        webSocketClient.isClosing() ||
                        !suitestDriveConfig.equals(webSocketClient.getSuitestDriveConfig()))) {
            createNewWebSocketAndConnect(suitestDriveConfig);
        }
    }

    public interface MessageListener {
        void onMessage(String type, String data);
    }

    /**
     * Closes the client, stops any pending background close and drops listeners queued on the
     * config loader.
     */
    public void destroy() {
        if (webSocketClient != null) {
            webSocketClient.close();
        }
        if (es != null) {
            es.shutdownNow();
            es = null;
        }
        configLoader.destroy();
    }
}
