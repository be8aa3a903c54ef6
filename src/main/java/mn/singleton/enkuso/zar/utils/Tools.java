/*
 * Formats a numeric price string with comma grouping and a tugrik sign; for example, "1500000"
 * gives "1,500,000 ₮".
 */
package mn.singleton.enkuso.zar.utils;

import java.text.DecimalFormat;

public class Tools {

    public static DecimalFormat df = new DecimalFormat("#,###,###,###");

    public static String formatPrice(final String price) {
        return df.format(Double.parseDouble(price)) + " ₮";
    }
}
