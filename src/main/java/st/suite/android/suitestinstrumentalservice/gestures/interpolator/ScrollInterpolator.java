package st.suite.android.suitestinstrumentalservice.gestures.interpolator;

public class ScrollInterpolator implements BaseInterpolator {

    private final int duration;

    public ScrollInterpolator(int duration) {
        this.duration = duration;
    }

    /**
     * Linear progress over the first duration - 200 ms, then held at 1; with 700 ms, t = 0.5 gives
     * 350/500 = 0.7.
     */
    public float getInterpolation(float t) {
        // figure out how long you want to keep position at the end - finish. Now we need linear increase.
        int howLongToKeepPositionAtTheEnd = 200;
        float progressMs = t * duration;
        if(progressMs > (duration - howLongToKeepPositionAtTheEnd)) {
            return 1;
        } else {
            return progressMs / (duration - howLongToKeepPositionAtTheEnd);
        }
    }
}
