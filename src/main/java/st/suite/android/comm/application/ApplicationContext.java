/*
 * Keeps a process-wide static Context, set by the application class or by init, and uses it to
 * reach the window service for the default display's size.
 */
package st.suite.android.comm.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class ApplicationContext {
    @SuppressLint("StaticFieldLeak")
    public static Context context;

    public static void init(Context context) {
        ApplicationContext.context = context;
    }

    /**
     * The real size of the default display, system decorations included.
     */
    public static Point getDisplayRealSize() {
        // context must be set before this call, or it throws a NullPointerException.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }
}
