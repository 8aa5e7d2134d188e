// Stand-in for the arity library, which no registry reachable here serves: written from the
// calculator's calls alone.
package org.javia.arity;

import java.math.BigDecimal;
import java.math.MathContext;

public class Util {
    /**
     * Formats value with 16 - rounding significant digits at most, without trailing zeros: plainly
     * when 1E-5 <= |value| < 1E15 or value is 0, else as mantissa and exponent ("1.5E20"). Longer
     * than maxLength, it drops digits until it fits, in the E form where the plain one can't, and
     * never below one digit in the E form. NaN and the infinities stay as Java writes them.
     */
    public static String doubleToString(double value, int maxLength, int rounding) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        double magnitude = Math.abs(value);
        boolean plain = value == 0 || (magnitude >= 1E-5 && magnitude < 1E15);
        for (; ; plain = false) {
            for (int digits = 16 - rounding; digits >= 1; digits--) {
                String result = format(value, digits, plain);
                if (result.length() <= maxLength) {
                    return result;
                }
            }
            if (!plain) {
                return format(value, 1, false);
            }
        }
    }

    private static String format(double value, int digits, boolean plain) {
        BigDecimal rounded = new BigDecimal(value).round(new MathContext(digits)).stripTrailingZeros();
        if (plain) {
            return rounded.toPlainString();
        }
        int exponent = rounded.precision() - rounded.scale() - 1;
        return rounded.movePointLeft(exponent).toPlainString() + "E" + exponent;
    }
}
