/*
 * Robolectric tests for the ad detail screen, reached by tapping a listing in category 22, which
 * has 25 ads. The detail pages through the listing with a ViewPager of fragments. current finds
 * the fragment for the shown page by the tag FragmentPagerAdapter gives it, and loadedPage waits
 * until that page's progress bar is gone. The tests cover the title counter as pages move and the
 * list grows, images drawn once when a page is made again, the love toggle kept in shared
 * preferences, rotation during loading, and the dial and share intents.
 */
package mn.singleton.enkuso.zar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import mn.singleton.enkuso.zar.app.R;
import mn.singleton.enkuso.zar.app.ZarDetailActivity;

import org.junit.Test;

public class DetailTest extends AppTestBase {

    /**
     * The full description of the first ad, used to tell the loaded detail apart from a shortened
     * text that ends in "...".
     */
    static final String PRIUS = "Toyota Prius 20 2005 онд үйлдвэрлэсэн, цагаан өнгөтэй, 40000 км явсан. Татвар төлөгдсөн, бичиг баримт бүрэн.";

    /** Taps the listing at position in category 22 (Toyota, 25 ads); returns the list. */
    static Activity tapListing(int position) {
        Activity list = start(new Intent("mn.singleton.enkuso.zarmn.app.ZARLIST").putExtra("category_id", "22").putExtra("title", "Toyota"));
        final GridView grid = (GridView) list.findViewById(R.id.zarList);
        // Only the first 20 ads are in the adapter when the tap happens; the detail gets the rest
        // by fetching more.
        waitFor(() -> grid.getAdapter().getCount() == 20);
        grid.performItemClick(null, position, position);
        return list;
    }

    /** Opens the detail of the listing at position in category 22. */
    static ActionBarActivity openDetail(int position) {
        ActionBarActivity detail = follow(tapListing(position));
        assertTrue(detail instanceof ZarDetailActivity);
        return detail;
    }

    /** The fragment of the pager's current page, once it is made. */
    static Fragment current(ActionBarActivity detail) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // The tag ends in the item id, which here equals the position; it stays null until the
        // adapter has made that page.
        return detail.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
    }

    /** The view of the pager's current page, once it is made. */
    static View page(ActionBarActivity detail) {
        Fragment fragment = current(detail);
        return fragment == null ? null : fragment.getView();
    }

    /** Waits for the current page's full detail: its progress bar goes then. */
    static View loadedPage(ActionBarActivity detail) {
        // The page is looked up on every poll, because paging or rotation can replace the
        // fragment.
        waitFor(() -> page(detail) != null && page(detail).findViewById(R.id.loading).getVisibility() == View.GONE);
        return page(detail);
    }

    @Test
    public void detailPagesThroughTheListAndFetchesItsNextPage() {
        final ActionBarActivity detail = openDetail(18);
        // Position 18 shows as 19 of 20: the counter is one-based and its total counts the ads
        // loaded so far.
        assertEquals("Toyota (19/20)", detail.getSupportActionBar().getTitle());
        assertFalse(text(loadedPage(detail), R.id.description).endsWith("..."));

        shadowOf(detail).clickMenuItem(R.id.action_next);
        // Moving to the 20th ad, the last one loaded, fetches the next page, and the total becomes
        // 25 only when that page arrives, so the title is polled.
        waitFor(() -> "Toyota (20/25)".equals(detail.getSupportActionBar().getTitle()));
        shadowOf(detail).clickMenuItem(R.id.action_prev);
        // Going back needs no load, so the title is right at once and keeps the new total.
        assertEquals("Toyota (19/25)", detail.getSupportActionBar().getTitle());
    }

    @Test
    public void detailPageMadeAgainShowsItsImagesOnce() {
        final ActionBarActivity detail = openDetail(0);
        loadedPage(detail);
        // Two steps forward take page 0 beyond the pager's default one page either side, so its
        // view is destroyed, and the two steps back make it again.
        shadowOf(detail).clickMenuItem(R.id.action_next);
        shadowOf(detail).clickMenuItem(R.id.action_next);
        loadedPage(detail);
        shadowOf(detail).clickMenuItem(R.id.action_prev);
        shadowOf(detail).clickMenuItem(R.id.action_prev);
        waitFor(() -> page(detail) != null && !((ZarDetailActivity.ZarFragment) current(detail)).loading);
        // Two images, as on the first load: making the view again must not add the images a second
        // time.
        assertEquals(2, ((ViewGroup) page(detail).findViewById(R.id.imageLayout)).getChildCount());
    }

    @Test
    public void loveIconFollowsThePageShown() {
        final ActionBarActivity detail = openDetail(0);
        loadedPage(detail);
        // The pager makes the neighbouring page ahead of time, and its load is awaited so that it
        // finishing cannot change the icon during the checks.
        waitFor(() -> !((ZarDetailActivity.ZarFragment) detail.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1")).loading);
        // The icon is read from the whole window; the test expects it to show the state of the ad
        // on screen.
        String notLoved = text(detail.getWindow().getDecorView(), R.id.love);
        detail.findViewById(R.id.love).performClick();
        assertNotEquals(notLoved, text(detail.getWindow().getDecorView(), R.id.love));
        shadowOf(detail).clickMenuItem(R.id.action_next);
        // The next ad is not loved, so the icon goes back to its first text.
        assertEquals(notLoved, text(detail.getWindow().getDecorView(), R.id.love));
    }

    @Test
    public void rotationWhileTheDetailLoadsShowsItAgain() {
        // The screen is recreated right after setup, before any waitFor runs the looper, so the
        // first instance's response has not been delivered yet.
        ActionBarActivity detail = followRotated(tapListing(0));
        assertEquals(PRIUS, text(loadedPage(detail), R.id.description));
    }

    @Test
    public void detailShowsTheFullAdAndDialsSharesAndLoves() {
        ActionBarActivity detail = openDetail(0);
        View page = loadedPage(detail);
        assertEquals(PRIUS, text(page, R.id.description));
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.imageLayout)).getChildCount());
        assertEquals("8,000,000 ₮", text(page, R.id.price));

        // click finds the button by its visible text, so the label string is what locates it.
        click(detail, detail.getString(R.string.dial));
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL only fills in the number and does not place the call.
        assertEquals("tel:99111000", dial.getDataString());

        click(detail, detail.getString(R.string.share));
        // Sharing goes through a chooser, so the SEND intent is carried in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Toyota Prius 20, 2005 он http://www.zar.example/p/1", share.getStringExtra(Intent.EXTRA_TEXT));

        detail.findViewById(R.id.love).performClick();
        // Loving stores the full ad as JSON under saved_zar in myPrefs, and a second tap removes
        // it, leaving an empty JSON array.
        String saved = detail.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("saved_zar", "");
        assertTrue(saved.contains(PRIUS));
        detail.findViewById(R.id.love).performClick();
        assertEquals("[]", detail.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("saved_zar", ""));
    }
}
