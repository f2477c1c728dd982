/*
 * Loads the driver configuration on a background task and normalises its socket URL. The JSON is
 * read from a cache file written from an intent, with a fixed file on device storage as the
 * fallback. getConfig answers at once or queues the listener until the running load ends. Each
 * reload type can be registered once, a load starts only when no config is held and none is
 * running, and a failed load starts any registered attempt not yet run. The result goes into a
 * static field shared by all instances, then to the queued listeners and the socket handler.
 */
package st.suite.android.comm;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import st.suite.android.comm.util.FileUtil;
import st.suite.android.comm.util.Util;
import st.suite.android.comm.web_socket.model.SuitestDriveConfig;
import st.suite.android.suitestinstrumentalservice.util.Log;

public class ConfigLoader {
    private final Main socketHandler;
    private final Context context;
    /**
     * Guards the held config, isConfigLoading and the attempts map; the listener set uses its own
     * lock.
     */
    private final Object configLock = new Object();
    @Nullable
    private static volatile SuitestDriveConfig suitestDriveConfig;
    private final Set<OnConfigLoadedListener> configLoadedListeners = new HashSet<>();

    public enum ConfigReloadType {
        INIT, INTENT;
    }

    /**
     * Records whether a registered reload has been started and finished; only isStarted is read to
     * pick the next attempt.
     */
    private static class ConfigReloadAttempt {
        boolean isStarted, isFinished;
    }

    /**
     * Holds at most one entry per reload type, so at most two entries; its size is what
     * countConfigReloadAttempts reports.
     */
    private Map<ConfigReloadType, ConfigReloadAttempt> configReloadAttempts = new HashMap<>();
    private boolean isConfigLoading;

    ConfigLoader(Main socketHandler, Context context) {
        this.socketHandler = socketHandler;
        this.context = context;
    }

    @AnyThread
    public interface OnConfigLoadedListener {
        void onConfigLoaded(@Nullable SuitestDriveConfig config);
    }

    private class LoadConfig extends AsyncTask<Void, Void, SuitestDriveConfig> {
        private final long timeOfInit = System.currentTimeMillis();
        private final Context context;
        private final ConfigReloadAttempt attempt;

        LoadConfig(Context context, ConfigReloadAttempt attempt) {
            this.context = context;
            this.attempt = attempt;
        }

        // wait until at least one second has passed since the task was created before reading the config
        @Override
        protected SuitestDriveConfig doInBackground(Void... voids) {
            // A task created at t=5000 ms and run at t=5300 gets sleepFor 700; one that starts
            // after t=6000 gets a negative value and does not sleep. An interrupt only cuts the
            // wait short.
            long sleepFor = timeOfInit + 1000 - System.currentTimeMillis();
            if (sleepFor > 0) {
                try {
                    Thread.sleep(sleepFor);
                } catch (InterruptedException ignored) {
                }
            }
            String config;
            try {
                // The intent-provided copy in the cache dir wins; any IOException, a missing file
                // included, falls through to the fixed path below.
                config = FileUtil.readContent(context.getCacheDir(), "config_from_intent");
                Log.debug("Config read from intent.");
            } catch (IOException e) {
                Log.error("Not found config from intent, fallback to file config.", e);
                try {
                    byte[] configFile = Util.readFile("/data/local/tmp/suitest");
                    // Decoded as US-ASCII, so any byte above 127 becomes a replacement character.
                    config = new String(configFile, StandardCharsets.US_ASCII);
                } catch (IOException e1) {
                    Log.error("Could not read config file", e1);
                    return null;
                }
            }

            Log.debug("Config: " + config);

            SuitestDriveConfig suitestDriveConfig;
            try {
                suitestDriveConfig = new Gson().fromJson(config, SuitestDriveConfig.class);
            } catch (JsonParseException e) {
                Log.error("Could not parse config", e);
                return null;
            }
            // Gson returns null for empty input, and a config without backendSocket cannot open a
            // socket, so both count as a failed load, as does malformed JSON.
            if (suitestDriveConfig == null || suitestDriveConfig.backendSocket == null) {
                Log.debug("Config is empty or has no backend socket.");
                return null;
            }
            String serverUrl = suitestDriveConfig.backendSocket;
            if (!serverUrl.contains("devel.suite.st") && serverUrl.startsWith("ws:")) {
                serverUrl = "wss" + serverUrl.substring(2);
            }

            // Every occurrence of rc- is removed, anywhere in the URL and not only as a prefix,
            // after the scheme change.
            suitestDriveConfig.backendSocket = serverUrl.replace("rc-", "");

            return suitestDriveConfig;
        }

        @Override
        protected void onPostExecute(final SuitestDriveConfig suitestDriveConfig) {
            // AsyncTask runs this on the main thread, so the listeners and the socket handler are
            // called there.
            onNewConfigLoaded(suitestDriveConfig, attempt);
        }
    }

    @Nullable
    public static SuitestDriveConfig getCurrentlyLoadedConfig() {
        return suitestDriveConfig;
    }

    /**
     * Answers at once with the held config, or with null when none is held and no load is running;
     * the listener is queued only while a load is in flight. Immediate callbacks run while
     * configLock is held.
     */
    void getConfig(@NonNull OnConfigLoadedListener onConfigLoadedListener) {
        synchronized (configLock) {
            if (suitestDriveConfig == null && isConfigLoading) {
                synchronized (configLoadedListeners) {
                    configLoadedListeners.add(onConfigLoadedListener);
                }
            } else if (suitestDriveConfig != null) {
                onConfigLoadedListener.onConfigLoaded(suitestDriveConfig);
            } else {
                onConfigLoadedListener.onConfigLoaded(null);
            }
        }
    }

    void reloadConfig(ConfigReloadType type) {
        synchronized (configLock) {
            // Repeating a type does nothing, even when its earlier attempt failed, so each type
            // gets one try per instance.
            if (configReloadAttempts.containsKey(type)) {
                Log.debug("Config reload type " + type + " already tried.");
            } else {
                Log.debug("Config reload type " + type + " register.");
                ConfigReloadAttempt attempt = new ConfigReloadAttempt();
                configReloadAttempts.put(type, attempt);
                // If a load is running or a config is held, the attempt is stored unstarted;
                // onNewConfigLoaded may still start it after a failed load.
                reloadConfig(attempt);
            }
        }
    }

    private void reloadConfig(ConfigReloadAttempt attempt) {
        synchronized (configLock) {
            // Keeps at most one LoadConfig running; onNewConfigLoaded clears isConfigLoading.
            if (suitestDriveConfig == null && !isConfigLoading) {
                isConfigLoading = true;
                attempt.isStarted = true;
                new LoadConfig(context, attempt).execute();
            }
        }
    }

    int countConfigReloadAttempts() {
        return configReloadAttempts.size();
    }

    /**
     * Stores the result, null on failure included, in place of any earlier config. It then calls
     * each queued listener once and clears them, so later getConfig calls are answered directly.
     */
    private void onNewConfigLoaded(@Nullable SuitestDriveConfig suitestDriveConfig, ConfigReloadAttempt attempt) {
        synchronized (configLock) {
            attempt.isFinished = true;
            isConfigLoading = false;
            ConfigLoader.suitestDriveConfig = suitestDriveConfig;
        }

        synchronized (configLoadedListeners) {
            for (OnConfigLoadedListener listener : configLoadedListeners) {
                listener.onConfigLoaded(suitestDriveConfig);
            }
            configLoadedListeners.clear();
        }

        socketHandler.onConfigLoaded(suitestDriveConfig);

        // Only a failed load leads to a follow-up. For example, if INIT fails and INTENT was
        // registered during that load, INTENT's unstarted attempt runs next.
        if (suitestDriveConfig == null) {
            ConfigReloadAttempt newAttempt = getNextConfigReloadAwaitingExecution();
            if (newAttempt != null) {
                reloadConfig(newAttempt);
            }
        }
    }

    private ConfigReloadAttempt getNextConfigReloadAwaitingExecution() {
        // Returns the first unstarted attempt in HashMap iteration order, which need not match
        // registration order.
        for (ConfigReloadAttempt attempt : configReloadAttempts.values()) {
            if (!attempt.isStarted) {
                return attempt;
            }
        }
        return null;
    }

    void destroy() {
        // Drops queued listeners so a load that finishes later does not call them; the socket
        // handler is still notified.
        synchronized (configLoadedListeners) {
            configLoadedListeners.clear();
        }
    }
}
