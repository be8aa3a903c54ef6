/*
 * Plain JUnit checks of the app's formatting rules, run without Robolectric. `TimeAgo` turns
 * timestamps or date strings into relative Mongolian phrases and falls back to a date.
 * `Tools.formatPrice` and `Zar.getFriendlyPrice` group whole tugriks or say the price is
 * negotiable. `ZarDelgerengui.getAllImages` puts the main image first.
 */
package mn.singleton.enkuso.zar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import mn.singleton.enkuso.zar.model.Zar;
import mn.singleton.enkuso.zar.model.ZarDelgerengui;
import mn.singleton.enkuso.zar.utils.TimeAgo;
import mn.singleton.enkuso.zar.utils.Tools;

import org.junit.Test;

public class RulesTest {

    static final long MINUTE = 60 * 1000;

    /**
     * Converts an age into an absolute millisecond timestamp that many milliseconds before now.
     */
    static String ago(long millis) {
        return TimeAgo.getTimeAgo(System.currentTimeMillis() - millis);
    }

    @Test
    public void timeAgoNamesEachRange() {
        assertEquals("саяхан", ago(30 * 1000));
        assertEquals("нэг минутын өмнө", ago(90 * 1000));
        assertEquals("10 минутын өмнө", ago(10 * MINUTE));
        assertEquals("нэг цагийн өмнө", ago(60 * MINUTE));
        // The extra second keeps the age clear of an exact hour or day boundary.
        assertEquals("5 цагийн өмнө", ago(5 * 60 * MINUTE + 1000));
        // An age of 30 hours reads as yesterday.
        assertEquals("өчигдөр", ago(30 * 60 * MINUTE));
        assertEquals("3 өдрийн өмнө", ago(3 * 24 * 60 * MINUTE + 1000));
        long tenDays = System.currentTimeMillis() - 10 * 24 * 60 * MINUTE;
        // At ten days old, the plain date is shown instead of a phrase.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tenDays), TimeAgo.getTimeAgo(tenDays));
    }

    @Test
    public void timeAgoTakesSecondsAndDateStringsAndRejectsTheFuture() {
        // A value in seconds since the epoch gives the same phrase as milliseconds would.
        assertEquals("10 минутын өмнө", TimeAgo.getTimeAgo(System.currentTimeMillis() / 1000 - 600));
        // A time in the future gives an empty string.
        assertEquals("", TimeAgo.getTimeAgo(System.currentTimeMillis() + MINUTE));
        String fiveMinutesAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis() - 5 * MINUTE);
        assertEquals("5 минутын өмнө", TimeAgo.getTimeAgo(fiveMinutesAgo));
        // A string that is not a date comes back unchanged.
        assertEquals("өнөөдөр", TimeAgo.getTimeAgo("өнөөдөр"));
    }

    @Test
    public void pricesAreGroupedWholeTugriksOrNegotiable() {
        // Prices are rounded to whole tugriks and grouped by thousands: 1234567.89 gives
        // 1,234,568, while 2.5 gives 2, so a half does not always round up.
        assertEquals("1,234,568 ₮", Tools.formatPrice("1234567.89"));
        assertEquals("2 ₮", Tools.formatPrice("2.5"));
        // A zero price "0.00" reads as negotiable.
        assertEquals("Тохиролцоно", new Zar(1, "a", "0.00", null, null, "", "", "").getFriendlyPrice());
        assertEquals("15,000 ₮", new Zar(1, "a", "15000.00", null, null, "", "", "").getFriendlyPrice());
    }

    @Test
    public void allImagesPutTheMainImageFirst() {
        // The main image comes first, followed by the others in order.
        assertArrayEquals(new String[] {"/a", "/b", "/c"},
                new ZarDelgerengui(1, "", "1", "/a", "", "", "", new String[] {"/b", "/c"}).getAllImages());
        assertArrayEquals(new String[] {"/a"}, new ZarDelgerengui(1, "", "1", "/a", "", "", "", null).getAllImages());
        // Without a main image the result is empty, even when other images exist.
        assertArrayEquals(new String[] {}, new ZarDelgerengui(1, "", "1", null, "", "", "", new String[] {"/b"}).getAllImages());
    }
}
