package st.suite.android.suitestinstrumentalservice.exceptions;

/**
 * InvalidSelectorsException informs that requested selectors are not valid.
 */
public class InvalidSelectorsException extends Exception {
}
