/*
 * Robolectric tests for browsing categories and listings. A category is opened by clicking the
 * main-screen button that carries its tag, and the grid adapters are polled until the test
 * server's data arrives. The tests check titles, counts and the intent that an item click starts.
 * Pull-to-refresh is driven with raw touch events, and serverDown makes requests fail so the error
 * toast can be checked. Each wait goes through waitFor, which runs the main looper until the
 * condition holds or ten seconds pass.
 */
package mn.singleton.enkuso.zar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import mn.singleton.enkuso.zar.app.CategoryListActivity;
import mn.singleton.enkuso.zar.app.R;
import mn.singleton.enkuso.zar.app.ZarDetailActivity;
import mn.singleton.enkuso.zar.app.ZarListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends AppTestBase {

    static GridView grid(Activity activity, int id) {
        return (GridView) activity.findViewById(id);
    }

    /** A downward pull on the grid's pull-to-refresh layout. */
    static void pull(Activity activity) {
        View layout = activity.findViewById(R.id.ptr_layout);
        // All three events share one down time, which ties them into one gesture; they are stamped
        // 0, 50 and 60 ms after it.
        long now = SystemClock.uptimeMillis();
        // The pointer goes down at y=10, moves to y=300 and lifts there, which is a 290-pixel
        // downward drag.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 50, 300, 0));
    }

    static Activity openCategory(String tag) {
        Activity main = launch();
        // Every view whose tag equals the string is clicked, and follow then opens the screen the
        // main activity asked for last.
        for (View button : views(main.getWindow().getDecorView(), View.class)) {
            if (tag.equals(button.getTag())) {
                button.performClick();
            }
        }
        return follow(main);
    }

    @Test
    public void categoryListShowsChildrenWithCountsAndOpensDeeperListsAndListings() {
        Activity categories = openCategory("1");
        assertTrue(categories instanceof CategoryListActivity);
        final GridView grid = grid(categories, R.id.categoryList);
        // Responses are delivered on the main looper, so the count is polled instead of read once;
        // category 1 has two children.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        View phones = grid.getAdapter().getView(0, null, grid);
        assertEquals("Гар утас", text(phones, R.id.title));
        // zar_count shows the number of ads under each child category: 2 under the first and 1
        // under the second.
        assertEquals("2", text(phones, R.id.zar_count));
        assertEquals("1", text(grid.getAdapter().getView(1, null, grid), R.id.zar_count));

        // The expand button opens a deeper category list, while a plain item click opens the
        // listing.
        phones.findViewById(R.id.expand).performClick();
        Activity deeper = follow(categories);
        final GridView deeperGrid = grid(deeper, R.id.categoryList);
        waitFor(() -> deeperGrid.getAdapter().getCount() == 2);
        assertEquals("Ухаалаг утас", text(deeperGrid.getAdapter().getView(0, null, deeperGrid), R.id.title));
        // A child with no children of its own hides its expand button but still takes its space in
        // the layout, so the test expects INVISIBLE and not GONE.
        assertEquals(View.INVISIBLE, deeperGrid.getAdapter().getView(0, null, deeperGrid).findViewById(R.id.expand).getVisibility());

        // Clicking the second child starts the listing action with that child's id, 3.
        grid.performItemClick(null, 1, 1);
        Intent listing = shadowOf(categories).getNextStartedActivity();
        assertEquals("mn.singleton.enkuso.zarmn.app.ZARLIST", listing.getAction());
        assertEquals("3", listing.getStringExtra("category_id"));
    }

    @Test
    public void pullReloadsCategories() {
        Activity categories = openCategory("19");
        final GridView grid = grid(categories, R.id.categoryList);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        pull(categories);
        // The pull clears the adapter at once, before any response arrives, so a count of 0 shows
        // that the reload has started.
        assertEquals(0, grid.getAdapter().getCount());
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals("Суудлын машин", text(grid.getAdapter().getView(0, null, grid), R.id.title));
    }

    @Test
    public void failedCategoryLoadEndsTheRefreshAndSaysSo() {
        Activity categories = openCategory("19");
        final GridView grid = grid(categories, R.id.categoryList);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        // While the server fails, the reload cannot fill the grid, so the test waits for the toast
        // that carries the server string instead.
        serverDown(true);
        pull(categories);
        waitFor(() -> categories.getString(R.string.server).equals(ShadowToast.getTextOfLatestToast()));
        serverDown(false);
        // The grid fills again only if this second pull starts a new load, which shows that the
        // failed refresh was ended.
        pull(categories);
        waitFor(() -> grid.getAdapter().getCount() == 2);
    }

    @Test
    public void withoutConnectionTheNoInternetViewShows() {
        // launch is used here only to get a context. With no active network info,
        // Network.isConnected returns false for the screens started after this line.
        ConnectivityManager manager = (ConnectivityManager) launch().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        // These screens are started from their actions, so the manifest's intent filters choose
        // the activity.
        Activity categories = start(new Intent("mn.singleton.enkuso.zarmn.app.CATEGORYLIST").putExtra("category_id", "1"));
        assertEquals(View.VISIBLE, categories.findViewById(R.id.no_internet).getVisibility());
        Activity listing = start(new Intent("mn.singleton.enkuso.zarmn.app.ZARLIST").putExtra("category_id", "22"));
        assertEquals(View.VISIBLE, listing.findViewById(R.id.no_internet).getVisibility());
    }

    @Test
    public void listingShowsPagesReloadsOnPullAndOpensTheDetail() {
        Activity list = start(new Intent("mn.singleton.enkuso.zarmn.app.ZARLIST").putExtra("category_id", "19").putExtra("title", "Авто"));
        assertTrue(list instanceof ZarListActivity);
        final GridView grid = grid(list, R.id.zarList);
        final ListAdapter adapter = grid.getAdapter();
        waitFor(() -> adapter.getCount() == ZarListActivity.PER_PAGE);
        View newest = adapter.getView(0, null, grid);
        assertEquals("Toyota Prius 20, 2005 он", text(newest, R.id.title));
        assertEquals("8,000,000 ₮", text(newest, R.id.price));
        // createdAt is shown as an age relative to now, not as a date.
        assertEquals("3 минутын өмнө", text(newest, R.id.createdAt));

        pull(list);
        // Scrolling while the grid is empty and reloading must not add anything; the assert right
        // after checks that the count is still 0.
        grid.scrollListBy(grid.getHeight());
        assertEquals(0, adapter.getCount());
        waitFor(() -> adapter.getCount() == ZarListActivity.PER_PAGE);

        // Selecting the last item reaches the end of the grid and loads the next page. A count of
        // 27 shows that the page was appended to the first one, not swapped in for it.
        grid.setSelection(adapter.getCount() - 1);
        waitFor(() -> adapter.getCount() == 27);

        grid.performItemClick(null, 2, 2);
        Activity detail = follow(list);
        assertTrue(detail instanceof ZarDetailActivity);
    }
}
