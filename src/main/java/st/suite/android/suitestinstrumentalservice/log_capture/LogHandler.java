/*
 * Runs logcat as a child process on one background thread and reads its output line by line. Lines
 * that contain this process's pid go into a buffer capped at the newest 1000 lines, which callers
 * read as copies through getLineBuffer. While console logs are switched on, any line without the
 * socket markers is given a level from its level letter and sent to the socket as an admin-command
 * response. start returns at once, and a failure to launch or read logcat is stored in
 * errorOnStart instead of being thrown. close interrupts the reader and destroys the process.
 */
package st.suite.android.suitestinstrumentalservice.log_capture;

import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.suitestinstrumentalservice.communication.SocketMessageHandler;
import st.suite.android.suitestinstrumentalservice.communication.model.response.Response;
import st.suite.android.suitestinstrumentalservice.log_capture.model.ConsoleLog;
import st.suite.android.suitestinstrumentalservice.util.Log;

/**
 * Execute logcat process and capture the output.
 */
public class LogHandler {

    /**
     * Lines holding these markers are never forwarded, so socket traffic logging does not loop
     * back into the socket.
     */
    public static String FORBIDDEN_MESSAGE_PART_SEND = "send backend: ";
    /**
     * Second marker, checked with the same substring test as the one above.
     */
    public static String FORBIDDEN_MESSAGE_PART_GOT = "got: ";

    private final SuitestInstrumentalApplication application;
    /**
     * Volatile because the reader thread writes it while other threads read it.
     */
    private volatile Throwable errorOnStart;
    /**
     * Written by callers and read by the reader thread for each line, so a toggle takes effect
     * from the next line read.
     */
    private volatile boolean consoleLogs;
    private volatile Process process;
    private final ExecutorService executorService;
    /**
     * Guarded by synchronizing on the list itself, by both the reader thread and getLineBuffer.
     */
    private final LinkedList<String> lineBuffer = new LinkedList<>();

    public LogHandler(SuitestInstrumentalApplication application) {
        this.application = application;
        this.executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Skips a leading run of digits, dashes, spaces, colons and dots, such as the timestamp and
     * ids of a logcat line. It then captures the first capital letter, so a prefix followed by "W
     * ActivityManager" yields W.
     */
    private final static Pattern SUB_TYPE_PATTERN = Pattern.compile("[0-9\\- :\\.]*([A-Z]{1}).*");

    public LogHandler start() {
        Log.debug("Start console logs.");
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    process = Runtime.getRuntime().exec("logcat");
                    final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    String newLine;
                    // The loop ends at end of stream, which happens when the process is destroyed,
                    // or when the thread is interrupted. The interrupt is only checked after
                    // readLine returns.
                    while((newLine = bufferedReader.readLine()) != null && !Thread.interrupted()) {

                        // This is a plain substring test on the pid's digits, so it matches a line
                        // that has those digits anywhere, not only in the pid column.
                        int pid = android.os.Process.myPid();
                        // saving to the linked list holding all logs
                        if(newLine.contains(String.valueOf(pid))) {
                            synchronized (lineBuffer) {
                                lineBuffer.add(newLine);
                                // Once the 1001st line is added, the oldest one is dropped, so the
                                // buffer stays at 1000.
                                if(lineBuffer.size() > 1000) {
                                    lineBuffer.pollFirst();
                                }
                            }
                        }

                        // send it to server
                        if(consoleLogs) {
                            // continue skips only the socket send; the pid buffer above has
                            // already stored this line.
                            if(newLine.contains(FORBIDDEN_MESSAGE_PART_GOT)
                                    || newLine.contains(FORBIDDEN_MESSAGE_PART_SEND)) {
                                continue;
                            }
                            ConsoleLog consoleLog = new ConsoleLog();
                            Matcher matcher = SUB_TYPE_PATTERN.matcher(newLine);
                            // A line with no match, or with another letter such as V, D or F, is
                            // sent with level LOG.
                            if(matcher.find() && matcher.groupCount() == 1) {
                                switch(matcher.group(1)) {
                                    case "E":
                                        consoleLog.subType = ConsoleLog.SubType.ERROR;
                                        break;
                                    case "W":
                                        consoleLog.subType = ConsoleLog.SubType.WARN;
                                        break;
                                    case "I":
                                        consoleLog.subType = ConsoleLog.SubType.INFO;
                                        break;
                                    default:
                                        consoleLog.subType = ConsoleLog.SubType.LOG;
                                }
                            } else {
                                consoleLog.subType = ConsoleLog.SubType.LOG;
                            }
                            consoleLog.setLine(newLine);

                            application.sendToSocket(new Response(SocketMessageHandler.MessageType.RESPONSE_ADMIN_COMMAND, consoleLog), false);
                        }
                    }

                } catch (IOException e) {
                    errorOnStart = e;
                }
            }
        });

        // Returns before logcat has started, so errorOnStart may still be null even if the launch
        // is about to fail.
        return this;
    }

    @Nullable
    public Throwable getErrorOnStart() {
        return errorOnStart;
    }

    /**
     * Only switches forwarding on; a reader must already be running from start.
     */
    public void startConsoleLogs() {
        consoleLogs = true;
    }

    public void stopConsoleLogs() {
        consoleLogs = false;
    }

    /**
     * Returns a copy, so the caller may iterate it while the reader thread goes on adding lines.
     */
    public LinkedList<String> getLineBuffer() {
        synchronized (lineBuffer) {
            return new LinkedList<>(lineBuffer);
        }
    }

    public void close() {
        // Interrupts the reader and ends the logcat process, which closes the stream the reader
        // is blocked on.
        executorService.shutdownNow();
        // process stays null if start was never called or exec has not yet returned.
        if (process != null) {
            process.destroy();
        }
    }
}
