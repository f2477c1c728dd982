package st.suite.android.suitestinstrumentalservice.view_util;

/**
 * Implementations first call run() to apply their filters and then read the outcome through
 * getResult().
 */
@SuppressWarnings("UnusedDeclaration")
interface ViewUtilInterface<RESULT, SELF> {

    /**
     * Apply all used filters to find Views.
     *
     * @return Result of all applied filters of finding view
     */
    RESULT getResult();

    /**
     * Apply all used filters to find Views.
     *
     * @return This instance
     */
    SELF run();
}
