/*
 * Stand-in for the error-report server, which can't be had here: an HTTP endpoint at /report that
 * records each report posted to it and answers 200, or 503 while it is told not to accept.
 */
package st.suite.android.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ErrorReportStub {
    /** Reports accepted so far, oldest first. */
    public final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    /** Posts refused so far. */
    public volatile int refused;
    /** Whether reports are printed as they come. */
    public volatile boolean print = true;
    /** While false, posts are refused with 503. */
    public volatile boolean accepting = true;
    private final HttpServer server;

    private ErrorReportStub(HttpServer server) {
        this.server = server;
    }

    /** Starts on port (0 picks a free one). */
    public static ErrorReportStub start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ErrorReportStub stub = new ErrorReportStub(server);
        server.createContext("/report", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            boolean accept = stub.accepting && "POST".equals(exchange.getRequestMethod());
            if (accept) {
                String report = body.toString(StandardCharsets.UTF_8);
                if (stub.print) {
                    System.out.println("error report> " + report);
                }
                stub.reports.add(report);
            } else {
                stub.refused++;
            }
            exchange.sendResponseHeaders(accept ? 200 : 503, -1);
            exchange.close();
        });
        server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/report";
    }
}
