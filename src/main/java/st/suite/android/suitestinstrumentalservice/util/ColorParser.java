package st.suite.android.suitestinstrumentalservice.util;

import android.graphics.Color;
import android.support.annotation.Nullable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Writes colours as "rgba(r, g, b, a)" with alpha from 0 to 1, the form the view tree and the
 * colour selectors share.
 */
public class ColorParser {

    public static String colorIntToRGBString(int color) {
        // US symbols make the decimal mark a dot in every locale. "0.##" keeps at most two
        // decimals and drops trailing zeros: alpha 128 gives 128/255 = 0.502, written "0.5"; alpha
        // 255 gives "1"; alpha 0 gives "0".
        DecimalFormat alphaFormat = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        return "rgba(" + Color.red(color) + ", " + Color.green(color) + ", " + Color.blue(color) + ", "
                + alphaFormat.format(Color.alpha(color) / 255f) + ")";
    }

    /**
     * @param color a colour as Color.parseColor reads it, e.g. "#FF0000", "#80FF0000" or "red"
     * @return the colour in the form of colorIntToRGBString, or null when it cannot be parsed
     */
    @Nullable
    public static String getRGBA(String color) {
        try {
            // parseColor throws IllegalArgumentException for an unknown name or a malformed hex
            // string.
            return colorIntToRGBString(Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            Log.debug("Cannot parse color " + color + ": " + e.getMessage());
            return null;
        }
    }
}
