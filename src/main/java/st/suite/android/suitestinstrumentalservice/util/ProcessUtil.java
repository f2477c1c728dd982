package st.suite.android.suitestinstrumentalservice.util;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;

public class ProcessUtil {

    /**
     * Name of the running process whose pid is this process's, or null when it is not listed.
     */
    @Nullable
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager and a missing process list both lead to a null name.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    /**
     * The main process is the one named after the package.
     */
    public static boolean isMainProcess(Context context) {
        // equals is called on the package name, so a null process name gives false instead of
        // throwing.
        return context.getPackageName().equals(getProcessName(context));
    }
}
