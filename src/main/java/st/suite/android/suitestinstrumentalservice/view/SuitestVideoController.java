package st.suite.android.suitestinstrumentalservice.view;

import st.suite.android.suitestinstrumentalservice.view_util.Util;

/**
 * Interface designed for getting short info about current video state
 */
public interface SuitestVideoController {

    /**
     * Returns {@link Util.VideoInfo.State}
     */
    Util.VideoInfo.State getState();

    /**
     * Returns duration in milliseconds
     */
    int getDuration();

    /**
     * Returns current video playing position in milliseconds
     */
    int getCurrentPosition();

    /**
     * Returns string url if possible
     */
    String getUrl();
}
