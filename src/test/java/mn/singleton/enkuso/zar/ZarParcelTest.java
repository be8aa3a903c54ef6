/*
 * Checks that a `Zar` survives a round trip through an Android `Parcel` under Robolectric. Every
 * field is compared, and a `Zar` parsed by Gson without the featured field must still be written
 * and read back as not featured.
 */
package mn.singleton.enkuso.zar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;

import mn.singleton.enkuso.zar.model.Zar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZarParcelTest {

    @Test
    public void zarSurvivesAParcel() {
        Zar zar = new Zar(7, "Camry", "100.00", "/images/red.png", true, "99112233", "Цэвэрхэн", "2026-01-02 03:04:05");
        Parcel parcel = Parcel.obtain();
        zar.writeToParcel(parcel, 0);
        // Rewinds the parcel so `CREATOR` reads from the start, in the order `writeToParcel`
        // wrote.
        parcel.setDataPosition(0);
        Zar copy = Zar.CREATOR.createFromParcel(parcel);
        assertEquals(7, copy.getId());
        assertEquals("Camry", copy.getName());
        assertEquals("100.00", copy.getPrice());
        assertEquals("/images/red.png", copy.getImage());
        assertTrue(copy.getIsFeatured());
        assertEquals("99112233", copy.getPhone());
        assertEquals("Цэвэрхэн", copy.getShortDescription());
        assertEquals("2026-01-02 03:04:05", copy.getCreatedAt());
    }

    @Test
    public void zarWithoutTheFeaturedFieldParcelsAsNotFeatured() {
        // The JSON has no featured field, and the test expects parceling it to give not featured
        // rather than failing.
        Zar zar = new Gson().fromJson("{\"id\":8,\"name\":\"Camry\",\"price\":\"0.00\"}", Zar.class);
        Parcel parcel = Parcel.obtain();
        zar.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertFalse(Zar.CREATOR.createFromParcel(parcel).getIsFeatured());
    }
}
