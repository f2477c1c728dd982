/*
 * Unit checks of helper rules under Robolectric. They cover ColorParser output, the outcomes of an
 * AbstractFindElementsByXPath look-up, Util's visibility text under a Turkish default locale,
 * SuitestDriveConfig equality with null fields, Crypto.MD5 output and Send's response code when
 * nothing answers.
 */
package st.suite.android.suitestinstrumentalservice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.util.Locale;

import javax.xml.xpath.XPathExpressionException;

import st.suite.android.comm.http.Send;
import st.suite.android.comm.web_socket.model.SuitestDriveConfig;
import st.suite.android.suitestinstrumentalservice.view_util.Util;

/**
 * Rules the jobs rest on: colour texts, xpath look-up outcomes, hashes, the HTTP status, the
 * visibility text and the config comparison.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void colorTextIsTheSameForTheSameColourAndNullWhenUnreadable() {
        // Alpha 0xFF is shown as 1, and the colour name "red" must give the same text as the int.
        assertEquals("rgba(255, 0, 0, 1)", ColorParser.colorIntToRGBString(0xFFFF0000));
        assertEquals(ColorParser.colorIntToRGBString(0xFFFF0000), ColorParser.getRGBA("red"));
        // "#800000FF" carries alpha 0x80, which is 128/255 ≈ 0.502 and appears as 0.5, and blue
        // 255.
        assertEquals("rgba(0, 0, 255, 0.5)", ColorParser.getRGBA("#800000FF"));
        // A hex text too short to read, or one that is not a colour, gives null rather than
        // throwing.
        assertNull(ColorParser.getRGBA("#12"));
        assertNull(ColorParser.getRGBA("no colour"));
    }

    /** Which callback a look-up reached: found with its count, not found, or an expression error. */
    private static String lookUp(String xpath, int ignoreDuplicates) {
        String[] outcome = new String[1];
        // The document has two A elements, with _ID 2 and 3, under Root with _ID 1.
        String id = new AbstractFindElementsByXPath("<Root _ID=\"1\"><A _ID=\"2\"/><A _ID=\"3\"/></Root>") {
            @Override
            public void onElementFound(Element element, int elementsFound) {
                outcome[0] = "found " + elementsFound;
            }

            @Override
            public void onElementNotFound() {
                outcome[0] = "not found";
            }

            @Override
            public void onXPathExpressionException(XPathExpressionException e) {
                outcome[0] = "expression error";
            }
        }.find(xpath, ignoreDuplicates);
        // The id is find's return value, appended after the callback's outcome; it is null when
        // nothing was found.
        return outcome[0] + " " + id;
    }

    @Test
    public void xpathLookUpSkipsDuplicatesAndReportsEachOutcome() {
        // //A matches _ID 2 and 3. Skipping one match returns the second, id 3, with a count of 2;
        // skipping two leaves none, so not found.
        assertEquals("found 2 3", lookUp("//A", 1));
        assertEquals("not found null", lookUp("//A", 2));
        assertEquals("not found null", lookUp("//B", 0));
        // The unclosed bracket reaches the expression-error callback, and find returns null.
        assertEquals("expression error null", lookUp("//A[", 0));
    }

    @Test
    public void visibilityTextDoesNotFollowTheDeviceLocale() {
        Locale device = Locale.getDefault();
        // Under tr-TR, case conversion of "I" differs (dotted versus dotless), so text built with
        // locale-dependent case would not equal "visible".
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("visible", Util.getVisibilityOfView(new View(RuntimeEnvironment.getApplication())));
        } finally {
            // The finally block restores the device locale for later tests even if the assertion
            // fails.
            Locale.setDefault(device);
        }
    }

    @Test
    public void configsWithMissingFieldsCompareWithoutFailing() {
        SuitestDriveConfig loaded = new SuitestDriveConfig();
        loaded.backendSocket = "wss://localhost";
        SuitestDriveConfig inUse = new SuitestDriveConfig();
        // One config has backendSocket and the other has null; equals must return false rather
        // than throw.
        assertFalse(loaded.equals(inUse));
        inUse.backendSocket = "wss://localhost";
        assertTrue(loaded.equals(inUse));
    }

    @Test
    public void md5IsLowercaseHex() throws Exception {
        // The expected value is the well-known MD5 of "abc" in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Crypto.MD5("abc"));
    }

    @Test
    public void responseCodeIsMinusOneWithoutAnswer() {
        // Timeouts of 500 ms keep the failed connection quick.
        Send send = new Send().setConnectTimeout(500).setReadTimeout(500);
        try {
            send.start("http://localhost:1/alive");
        } catch (java.io.IOException expected) {
            // nothing listens there
        }
        // With no response received, the code is -1.
        assertEquals(-1, send.getResponseCode());
    }
}
