/*
 * Maps elapsed fraction t to t raised to twice the factor, so progress starts slowly and then
 * speeds up. Factor 1 takes the t*t path, and factor 2 gives t^4, so 0.5 becomes 0.0625.
 */
package st.suite.android.suitestinstrumentalservice.gestures.interpolator;

public class AccelerateInterpolator implements BaseInterpolator {

    private final float mFactor;
    private final double mDoubleFactor;

    public AccelerateInterpolator() {
        mFactor = 1.0f;
        mDoubleFactor = 2.0;
    }

    public AccelerateInterpolator(float factor) {
        mFactor = factor;
        mDoubleFactor = 2 * mFactor;
    }

    public float getInterpolation(float input) {
        if (mFactor == 1.0f) {
            return input * input;
        } else {
            return (float)Math.pow(input, mDoubleFactor);
        }
    }
}
