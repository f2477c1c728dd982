/*
 * Holds shared constants: a certificate asset path and the platform name.
 */
package st.suite.android.comm.util;

public class Constants {
    public static final String ASSETS_SECURITY_CERT = "security/suitest.der";

    public static final String platform = "android";
}
