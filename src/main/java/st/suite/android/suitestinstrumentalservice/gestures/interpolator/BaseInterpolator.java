package st.suite.android.suitestinstrumentalservice.gestures.interpolator;

/**
 * Maps the elapsed fraction of a gesture to its progress.
 */
public interface BaseInterpolator {

    /**
     * Input is elapsed time over duration, where 0 is the start; 1 means the full distance.
     */
    float getInterpolation(float input);

}
