/*
 * Sets up one process-wide instrumentation instance inside a host Android application and routes
 * work between the UI layer and a socket connection. init first decides whether the current
 * process may be instrumented. It then builds the instance, whose constructor puts a crash
 * reporter in front of the existing default handler, registers an activity lifecycle handler,
 * starts log capture and opens a socket whose incoming messages all go to SocketMessageHandler.
 * Most instance methods forward preview and highlight requests to the activity handler, while the
 * send, close, reconnect and config reload calls go to the socket. The static screen and
 * status-bar helpers read through the stored instance, so they require a successful init first.
 */
package st.suite.android.suitestinstrumentalservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import st.suite.android.comm.ConfigLoader;
import st.suite.android.comm.Main;
import st.suite.android.comm.http.ErrorReporting;
import st.suite.android.comm.util.Util;
import st.suite.android.comm.web_socket.model.SuitestDriveConfig;
import st.suite.android.comm.application.ApplicationContext;
import st.suite.android.suitestinstrumentalservice.communication.SocketMessageHandler;
import st.suite.android.suitestinstrumentalservice.communication.model.AdminCommand;
import st.suite.android.suitestinstrumentalservice.communication.model.DeviceStatus;
import st.suite.android.suitestinstrumentalservice.communication.model.response.ElementSuggestionResponse;
import st.suite.android.suitestinstrumentalservice.communication.model.response.Response;
import st.suite.android.suitestinstrumentalservice.log_capture.LogHandler;
import st.suite.android.suitestinstrumentalservice.util.Log;
import st.suite.android.suitestinstrumentalservice.util.ProcessUtil;
import st.suite.android.suitestinstrumentalservice.view.SuitestVideoController;
import st.suite.android.suitestinstrumentalservice.view_util.AbstractPreviewLayer;
import st.suite.android.suitestinstrumentalservice.view_util.GenerateXmlViewTree;
import st.suite.android.suitestinstrumentalservice.view_util.VideoViewHolder;

/**
 * Use {@link SuitestInstrumentalApplication#init(Application)} to enable suite.st integration for current runtime.
 */
public class SuitestInstrumentalApplication extends Application {

    /**
     * Receives every message the socket listener delivers; it is assigned before the socket is
     * created, so the listener never sees it unset.
     */
    private final SocketMessageHandler socketMessageHandler;
    @NonNull
    private final Main socket;
    /**
     * Every forwarding method below checks this for null and then returns early, returns null or
     * returns false.
     */
    @Nullable
    private final SuitestActivityHandler activityHandler;
    /**
     * Set only by init; the static helpers dereference it without a null check, so calling them
     * before a successful init throws a NullPointerException.
     */
    @SuppressLint("StaticFieldLeak")
    private static SuitestInstrumentalApplication instance;
    private final Application application;
    @NonNull
    private final LogHandler logHandler;
    /**
     * Cached by getLibraryVersion only after a successful read; the crash handler logs it as is,
     * so it prints null if the version was never read.
     */
    private static String libraryVersion;
    /**
     * Optional name set through setProcessName before init, compared with the current process name
     * either bare or prefixed with the package name and a colon.
     */
    private static String processName;
    /**
     * Turned on by debug(); nothing here turns it off.
     */
    private static boolean isDebug;

    /**
     * Entry point for native apps: instrumentation is created with nativeInstrumentation set to
     * true.
     */
    public static void init(Application application) {
        init(application, true);
    }

    /**
     * Process gate, for package com.example: with no processName, only the main process is
     * instrumented. With processName "remote", a current process named "com.example:remote" or
     * "remote" passes. The main process "com.example" then fails the check, so setting a name
     * excludes the main process.
     */
    private static void init(Application application, final boolean nativeInstrumentation) {
        String currentProcessName = ProcessUtil.getProcessName(application.getApplicationContext());
        Log.debug("currentProcessName: " + currentProcessName + ", pid: " + android.os.Process.myPid() + ", processName: " + processName);
        final boolean isMainProcess = ProcessUtil.isMainProcess(application.getApplicationContext());
        Log.debug("isMainProcess: " + isMainProcess);
        if (!isMainProcess && processName == null) {
            Log.debug("Do not instrument, not main process and not process name set.");
            return;
        }
        if (processName != null &&
            !(application.getApplicationContext().getPackageName() + ":" + processName).equals(currentProcessName) &&
            !processName.equals(currentProcessName)) {
            Log.debug("Do not instrument, process name not equal to current process name. If you want to instrument this process, call 'SuitestInstrumentalApplication.setProcessName(\"" + currentProcessName + "\");' in your Application class.");
            return;
        }
        Log.debug("Do instrument.");

        // Failures while logging the version or app code are caught, so they never stop the
        // instance from being built.
        if (instance == null) {
            try {
                long code = getAppCode(application);
                Log.debug("Suitest Instrumentation Library version: " + getLibraryVersion(application) + ", app code: " + code);
            } catch (Exception e) {
                Log.error(e);
            }

            // The static field is assigned only after the constructor returns, so during
            // construction getInstance() still returns null.
            instance = new SuitestInstrumentalApplication(application, nativeInstrumentation);
        } else {
            // don't allow double init
            throw new RuntimeException("Suitest Instrumentation already initialized.");
        }
    }

    /**
     * Runs the same process checks, but with nativeInstrumentation false, which is passed to both
     * the activity handler and the socket.
     */
    public static void webViewInit(Application application) {
        init(application, false);
    }

    @Nullable
    public static SuitestInstrumentalApplication getInstance() {
        return instance;
    }

    public static void addVideoControllerAndView(SuitestVideoController videoController, View rootView) {
        VideoViewHolder.addVideoControllerAndView(rootView, videoController);
    }

    public static void removeVideoController(View rootView) {
        VideoViewHolder.removeVideoController(rootView);
    }

    /**
     * Must be called in the application class if a process other than the main one should be instrumented.
     *
     * @param processName the process name, either full or without the package prefix, eg. 'remote'
     */
    public static void setProcessName(String processName) {
        // Must be called before init, because init reads this value only once.
        SuitestInstrumentalApplication.processName = processName;
    }

    protected SuitestInstrumentalApplication(final Application application, final boolean nativeInstrumentation) {
        // Error reporting is initialized before the crash handler is installed, because that
        // handler stores exceptions through it.
        ErrorReporting.init(application.getApplicationContext());
        final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Chains onto the handler that was already installed: the exception is stored along with
        // the currently loaded config, then passed on, so the earlier handling still runs.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
                Log.debug("Suitest Instrumentation Library version: " + libraryVersion);
                SuitestDriveConfig suitestDriveConfig = ConfigLoader.getCurrentlyLoadedConfig();
                ErrorReporting.storeException(e, application, suitestDriveConfig);
                if (uncaughtExceptionHandler != null) {
                    uncaughtExceptionHandler.uncaughtException(t, e); // so the platform's handler will do its work
                }
            }
        });

        ApplicationContext.init(application.getApplicationContext());

        // The lifecycle callbacks report only activity events that happen after registration.
        activityHandler = new SuitestActivityHandler(this, nativeInstrumentation);
        application.registerActivityLifecycleCallbacks(activityHandler);
        this.application = application;

        socketMessageHandler = new SocketMessageHandler(this);

        logHandler = new LogHandler(this);
        logHandler.start();

        // new Handler() binds to the Looper of the thread running init, so init must run on a
        // thread that has one, such as the main thread.
        socket = new Main(application.getBaseContext(), new Main.MessageListener() {
            @Override
            public void onMessage(String messageType, String message) {
                socketMessageHandler.onMessageReceived(messageType, message);
            }
        }, new Handler(), nativeInstrumentation);
        // Right after connecting, queues a request for the current status with a null payload.
        sendToSocket(
            new Response(SocketMessageHandler.MessageType.SERVICE_GIMME_CURRENT_STATUS.socketType, null));

        // Starts an INIT config reload; the listener below logs an error only when no config
        // arrived and the attempt count equals the number of reload types. For example, with three
        // types that happens after the third empty attempt.
        reloadConfig(ConfigLoader.ConfigReloadType.INIT);
        socket.getConfig(new ConfigLoader.OnConfigLoadedListener() {

            @Override
            public void onConfigLoaded(@Nullable SuitestDriveConfig suitestDriveConfig) {
                if (suitestDriveConfig == null && socket.countConfigReloadAttempts() == ConfigLoader.ConfigReloadType.values().length) {
                    Log.error("Please run the app with the Suitest Android instrumentation library by uploading the app package to suite.st, see more https://suite.st/docs/application/instrumenting-android-tv-apps/#uploading-the-build-to-suitest");
                }
            }
        });
    }

    /**
     * Throws a NullPointerException before init has succeeded.
     */
    public static Application getApplication() {
        return instance.application;
    }

    /**
     * From API 28 (P) the long version code is used; earlier versions read the int versionCode.
     * Any failure, such as the package not being found, logs the error and returns -1.
     */
    public static long getAppCode(Application application) {
        try {
            PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pInfo.getLongVersionCode() : pInfo.versionCode;
        } catch (Exception e) {
            Log.error(e);
        }
        return -1;
    }

    /**
     * Synchronized so that concurrent first calls do not race on the cache. Failure results (a
     * fixed message or the exception's message, which may be null) are returned but never cached,
     * so a later call reads the asset again.
     */
    public static synchronized String getLibraryVersion(Application application) {
        if (libraryVersion != null) {
            return libraryVersion;
        }


        AssetManager am = application.getAssets();
        try {
            InputStream is = am.open("suitest-IL-version.txt");
            byte[] version = Util.stream2Bytes(is);
            // Only a successfully read version string is stored in libraryVersion.
            if (version == null) {
                return "Version could not be read.";
            }
            libraryVersion = new String(version, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return e.getMessage();
        }

        return libraryVersion;
    }

    @NonNull
    public LogHandler getLogHandler() {
        return logHandler;
    }

    void closeSocket(int code) {
        socket.closeSocket(code);
    }

    void reconnectSocket() {
        socket.connectSocket();
    }

    public void reloadConfig(ConfigLoader.ConfigReloadType type) {
        socket.reloadConfig(type);
    }

    @Nullable
    public String getSocketUrl() {
        // Returns null until a config has been loaded.
        SuitestDriveConfig config = ConfigLoader.getCurrentlyLoadedConfig();
        return config == null ? null : config.backendSocket;
    }

    public void sendToSocket(Response response) {
        // Logging is on by default; call the two-argument overload to send without it.
        sendToSocket(response, true);
    }

    public void sendToSocket(Response response, boolean log) {
        socket.send(response, log);
    }

    /**
     * This method and the similar ones after it are silent no-ops when there is no activity
     * handler.
     */
    public void showPreviewLog(AbstractPreviewLayer.Badge badge, String command, String parameter) {
        if (activityHandler == null) {
            return;
        }

        activityHandler.showPreviewLog(badge, command, parameter);
    }

    public void showPreviewResult(AbstractPreviewLayer.Badge badge) {
        if (activityHandler == null) {
            return;
        }

        activityHandler.showPreviewResult(badge);
    }

    public void previewHighlight(String selector, AbstractPreviewLayer.Badge badge) {
        if (activityHandler == null) {
            return;
        }

        activityHandler.previewHighlight(selector, badge);
    }

    public void highlight(Collection<ElementSuggestionResponse.Element> elements) {
        if (activityHandler == null) {
            return;
        }

        activityHandler.highlight(elements);
    }

    public void hideLogo() {
        if (activityHandler == null) {
            return;
        }

        activityHandler.hideLogo();
    }

    public void clearHighlight() {
        if (activityHandler == null) {
            return;
        }

        activityHandler.clearHighlight();
    }

    public void clearSuggestionHighlights(@Nullable List<String> ids) {
        if (activityHandler == null) {
            return;
        }

        activityHandler.clearSuggestionHighlights(ids);
    }

    public void hideSummary() {
        if (activityHandler == null) {
            return;
        }

        activityHandler.hideSummary();
    }

    public void hidePointer() {
        if (activityHandler == null) {
            return;
        }

        activityHandler.hidePointer();
    }

    public void showView(View root, int timeoutMs) {
        if (activityHandler == null) {
            return;
        }

        activityHandler.showView(root, timeoutMs);
    }

    /**
     * Returns false when there is no activity handler, so the command counts as not handled.
     */
    public boolean handleAdminCommand(AdminCommand adminCommand, Gson gson) {
        if (activityHandler == null) {
            return false;
        }

        return activityHandler.handleAdminCommand(adminCommand, gson);
    }

    public String getCurrentActivityXml() {
        // The root view passed in is null when there is no activity handler.
        return new GenerateXmlViewTree(getCurrentActivityRootView()).run().getResult();
    }

    @Nullable
    public SuitestActivityHandler.LatestView getCurrentActivityRootView() {
        if (activityHandler == null) {
            return null;
        }

        return activityHandler.getCurrentActivityRootView();
    }

    @Nullable
    public Activity getCurrentActivity() {
        if (activityHandler == null) {
            return null;
        }

        return activityHandler.getCurrentActivity();
    }

    public void setStatus(DeviceStatus.Type remoteStatus, boolean hasPlannedTests) {
        if (activityHandler == null) {
            return;
        }

        activityHandler.setStatus(remoteStatus, hasPlannedTests);
    }

    /**
     * Returns the display metrics of the screen with the status bar height of the current activity deducted.
     *
     * @return the display metrics of the screen
     */
    public static DisplayMetrics getScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getDefaultDisplay();
        // With no display, returns empty metrics, so every size reads as zero.
        if (display == null) {
            Log.error("Cannot determine display width.");
            return displayMetrics;
        }
        display.getMetrics(displayMetrics);

        // getInstance() is not null-checked here, so this also requires a completed init.
        Activity activity = getInstance().getCurrentActivity();
        if (activity != null) {
            // Example: a display 1080 px tall with a 63 px status bar reports a height of 1017.
            displayMetrics.heightPixels -= getStatusBarHeight(activity.getWindow());
        }

        Log.debug("screen width: " + displayMetrics.widthPixels + ", screen height: " + displayMetrics.heightPixels);

        return displayMetrics;
    }

    public static DisplayMetrics getRealScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getDefaultDisplay();
        if (display == null) {
            Log.error("Cannot determine display width.");
            return displayMetrics;
        }
        // Real metrics include system decorations, and no status bar height is deducted.
        display.getRealMetrics(displayMetrics);

        Log.debug("screen real width: " + displayMetrics.widthPixels + ", screen real height: " + displayMetrics.heightPixels);

        return displayMetrics;
    }

    @Nullable
    public static Display getDefaultDisplay() {
        WindowManager wm = (WindowManager) SuitestInstrumentalApplication.instance.application.getSystemService(Context.WINDOW_SERVICE);
        return wm == null ? null : wm.getDefaultDisplay();
    }

    public static int getStatusBarHeight(Window window) {
        // If the layout extends under the status bar, nothing is deducted.
        if ((window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) {
            Log.debug("Status bar height is 0 because we are in fullscreen.");
            return 0;
        }

        int statusBarHeight;
        // Looks up the platform's status_bar_height dimension; getIdentifier returns 0 when the
        // resource is not found.
        int resourceId = instance.application.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = instance.application.getResources().getDimensionPixelSize(resourceId);
        } else {
            // Fallback: the gap between the visible frame top and the content view top. For
            // example, frame top 0 and content top 72 gives 72.
            Rect rectangle = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int statusBarTop = rectangle.top;
            int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

            statusBarHeight = contentViewTop - statusBarTop;
        }

        Log.debug("Status bar height: " + statusBarHeight);
        return statusBarHeight;
    }

    public static int dp2px(float dp) {
        Resources resources = instance.application.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
        return (int) (dp * metrics.density + 0.5f);
    }

    public void showSuggestedElements() {
        if (activityHandler == null) {
            return;
        }

        activityHandler.showSuggestedElements();
    }

    public static void debug() {
        isDebug = true;
    }

    public static boolean isDebug() {
        return isDebug;
    }

    /**
     * Shifts screen coordinates in place so they are relative to the visible window frame. The
     * array needs at least two elements, x then y. Example: with the frame at left 0 and top 48,
     * the point (100, 300) becomes (100, 252).
     */
    public static void deductBars(Activity activity, int[] coordinates) {
        Rect visibleLimit = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleLimit);
        coordinates[0] -= visibleLimit.left;
        coordinates[1] -= visibleLimit.top;
    }
}
