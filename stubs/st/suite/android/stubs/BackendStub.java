/*
 * Stand-in for the test backend, a server that commands devices and is not rebuilt here.
 * A TLS websocket server answering at /device plus an HTTP "alive" endpoint that answers 401.
 * TLS ends in front of a plain websocket server: each TLS connection (the JDK's blocking server
 * socket) is piped to it, as Java-WebSocket's own server TLS channel now and then leaves a
 * connection hanging before its upgrade answer.
 * It prints every frame the device sends and sends the frames it is given: lines typed on standard
 * input when run by hand (main), or calls from a test, which can also wait for the device's frames.
 */
package st.suite.android.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class BackendStub extends WebSocketServer {
    private static final String PATH = "/device";

    /** Frames the device sent, oldest first. */
    public final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    /** Close codes of the device's connections, oldest first. */
    public final BlockingQueue<Integer> closes = new LinkedBlockingQueue<>();
    /** Number of connections opened so far. */
    public volatile int connectionCount;
    /** Whether frames are printed as they pass. */
    public volatile boolean print = true;
    /** Status the alive endpoint answers with; the device reconnects on 401. */
    public volatile int aliveStatus = 401;

    private final CountDownLatch started = new CountDownLatch(1);
    private HttpServer alive;
    private ServerSocket tls;

    private BackendStub() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    /** Copies bytes from one socket to the other until either ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        Thread copy = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // one side ended
            } finally {
                closeQuietly(from);
                closeQuietly(to);
            }
        }, "backend-pipe");
        copy.setDaemon(true);
        copy.start();
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Starts the TLS websocket server on port and the alive endpoint on alivePort (0 picks a free
     * one), with the key in keyStorePath (PKCS12, password "changeit").
     */
    public static BackendStub start(int port, int alivePort, String keyStorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        BackendStub stub = new BackendStub();
        stub.start();
        if (!stub.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("backend stand-in did not start");
        }
        stub.tls = sslContext.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!stub.tls.isClosed()) {
                try {
                    Socket device = stub.tls.accept();
                    Socket plain = new Socket(InetAddress.getLoopbackAddress(), stub.getPort());
                    pipe(device, plain);
                    pipe(plain, device);
                } catch (IOException e) {
                    // closed
                }
            }
        }, "backend-tls-accept");
        accept.setDaemon(true);
        accept.start();

        stub.alive = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), alivePort), 0);
        stub.alive.createContext("/alive", exchange -> {
            exchange.sendResponseHeaders(stub.aliveStatus, -1);
            exchange.close();
        });
        stub.alive.start();
        return stub;
    }

    public String socketUrl() {
        return "wss://localhost:" + tls.getLocalPort();
    }

    public String aliveUrl() {
        return "http://localhost:" + alive.getAddress().getPort() + "/alive";
    }

    /** Sends a frame to every open device connection. */
    public void send(String frame) {
        if (print) {
            System.out.println("backend< " + frame);
        }
        broadcast(frame);
    }

    /** Closes every open device connection with the given code. */
    public void closeConnections(int code) {
        for (WebSocket connection : getConnections()) {
            connection.close(code);
        }
    }

    /** The next frame the device sends, or null after timeoutMs. */
    public String nextFrame(long timeoutMs) throws InterruptedException {
        return frames.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void shutdown() throws InterruptedException, IOException {
        tls.close();
        alive.stop(0);
        stop(1000);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        if (!PATH.equals(handshake.getResourceDescriptor())) {
            connection.close(1008, "unknown path");
            return;
        }
        connectionCount++;
        System.out.println("device connected");
    }

    @Override
    public void onMessage(WebSocket connection, String frame) {
        if (print) {
            System.out.println("device> " + frame);
        }
        frames.add(frame);
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        System.out.println("device closed " + code + " " + reason);
        closes.add(code);
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        System.out.println("backend error: " + e);
    }

    /**
     * By hand: [port] [key store]; the alive endpoint takes port + 1 and the error-report stand-in
     * port + 2; each line typed is sent as a frame.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String keyStore = args.length > 1 ? args[1] : "target/test-keystore.p12";
        BackendStub stub = start(port, port + 1, keyStore);
        ErrorReportStub reports = ErrorReportStub.start(port + 2);
        System.out.println("backendSocket " + stub.socketUrl() + "  backendHttpAlive " + stub.aliveUrl() + "  error reports " + reports.url());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                stub.send(line.trim());
            }
        }
        reports.stop();
        stub.shutdown();
    }
}
