/*
 * Looks up and calls a public, parameterless method by name through reflection, and records in a
 * per-instance flag whether the latest call completed.
 */
package st.suite.android.suitestinstrumentalservice.view_util;

import android.view.View;

import java.lang.reflect.Method;

final class MethodReflectionHelper<METHOD_RESULT> {
    private boolean wasSuccessfullyInvoked;

    METHOD_RESULT getMethodResult(View view, String methodName) {
        Method methodToFind = null;
        try {
            // getMethod matches only public methods with no parameters, whether declared or
            // inherited.
            methodToFind = view.getClass().getMethod(methodName);
        } catch (NoSuchMethodException | SecurityException e) {
        }

        if (methodToFind != null) {
            try {
                // The flag is set before invoking; if invoke throws, control falls through to the
                // reset to false below.
                wasSuccessfullyInvoked = true;

                return (METHOD_RESULT) methodToFind.invoke(view);
            } catch (Exception e) {
            }
        }

        wasSuccessfullyInvoked = false;
        return null;
    }

    boolean wasSuccessfullyInvoked() {
        return wasSuccessfullyInvoked;
    }
}
