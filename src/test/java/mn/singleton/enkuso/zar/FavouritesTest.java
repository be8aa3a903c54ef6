/*
 * Robolectric tests for loved ads and for the image viewer. tapLoved loves the first two ads of
 * category 22 in the online detail, then opens the loved list from the main screen's menu. The
 * loved ads are read from shared preferences, so the offline detail shows them without waiting on
 * the server. The tests check the viewer's starting image, the offline counter, dial and share,
 * unloving and loving again, starting with no extras, and rotation.
 */
package mn.singleton.enkuso.zar;

import static mn.singleton.enkuso.zar.DetailTest.loadedPage;
import static mn.singleton.enkuso.zar.DetailTest.openDetail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mn.singleton.enkuso.zar.app.LovedZarListActivity;
import mn.singleton.enkuso.zar.app.OfflineZarDetailActivity;
import mn.singleton.enkuso.zar.app.R;
import mn.singleton.enkuso.zar.app.ZarImagesActivity;
import mn.singleton.enkuso.zar.model.ZarDelgerengui;
import mn.singleton.enkuso.zar.utils.Const;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class FavouritesTest extends AppTestBase {

    @Test
    public void tappingADetailImageOpensTheViewerAtThatImage() {
        // Tapping the second image in the detail's image strip opens the viewer at index 1.
        ActionBarActivity detail = openDetail(0);
        ((ViewGroup) loadedPage(detail).findViewById(R.id.imageLayout)).getChildAt(1).performClick();
        Activity viewer = follow(detail);
        assertTrue(viewer instanceof ZarImagesActivity);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        List<String> urls = new ArrayList<>();
        // The URL each view was given is a private field, hence ReflectionHelpers; the pager holds
        // only the current page and its neighbours, so the check looks for one URL among those.
        for (NetworkImageView image : views(pager, NetworkImageView.class)) {
            urls.add(ReflectionHelpers.getField(image, "mUrl"));
        }
        // The expected URL is the path with MAIN_URL in front, which is how the viewer builds it.
        assertTrue(urls.toString(), urls.contains(Const.MAIN_URL + "/images/green.png"));
    }

    /** Loves the first two Toyota ads, opens the loved list and taps its position; returns the list. */
    static Activity tapLoved(int position) {
        ActionBarActivity detail = openDetail(0);
        loadedPage(detail);
        detail.findViewById(R.id.love).performClick();
        // The second ad is also loaded in full before it is loved, the same as the first.
        shadowOf(detail).clickMenuItem(R.id.action_next);
        loadedPage(detail);
        detail.findViewById(R.id.love).performClick();

        Activity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_loved_zar_list);
        Activity loved = follow(main);
        assertTrue(loved instanceof LovedZarListActivity);
        GridView grid = (GridView) loved.findViewById(R.id.zarList);
        // This is asserted without waitFor, so the list is filled from storage during setup.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, position, position);
        return loved;
    }

    @Test
    public void lovedAdsAreListedAndShownOffline() {
        ActionBarActivity offline = follow(tapLoved(1));
        // The second saved ad, parsed back with Gson into the same type the app stores.
        String second = new Gson().fromJson(offline.getSharedPreferences("myPrefs", Context.MODE_PRIVATE)
                .getString("saved_zar", ""), ZarDelgerengui[].class)[1].getDescription();
        assertTrue(offline instanceof OfflineZarDetailActivity);
        // Tapping position 1 opens the second of the two ads.
        assertEquals("Зар (2/2)", offline.getSupportActionBar().getTitle());
        View page = DetailTest.page(offline);
        assertEquals(second, text(page, R.id.description));
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.imageLayout)).getChildCount());

        shadowOf(offline).clickMenuItem(R.id.action_prev);
        assertEquals("Зар (1/2)", offline.getSupportActionBar().getTitle());
        shadowOf(offline).clickMenuItem(R.id.action_next);
        click(offline, offline.getString(R.string.dial));
        assertEquals(Intent.ACTION_DIAL, shadowOf(offline).getNextStartedActivity().getAction());
        click(offline, offline.getString(R.string.share));
        Intent share = shadowOf(offline).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text starts with the title shown on the page.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(text(page, R.id.title)));

        // Unloving removes the ad from storage at once, but the pager keeps both pages: the
        // counter still reads 1/2 after going back.
        offline.findViewById(R.id.love).performClick();
        String saved = offline.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("saved_zar", "");
        assertTrue(!saved.contains(second) && saved.contains(DetailTest.PRIUS));
        shadowOf(offline).clickMenuItem(R.id.action_prev);
        assertEquals("Зар (1/2)", offline.getSupportActionBar().getTitle());
        shadowOf(offline).clickMenuItem(R.id.action_next);
        // Loving the ad again puts it back in storage.
        offline.findViewById(R.id.love).performClick();
        saved = offline.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("saved_zar", "");
        assertTrue(saved.contains(second));
    }

    @Test
    public void offlineDetailOpensWithNothingSavedAndKeepsItsPageOnRotation() {
        // Started straight from its action with no extras, the offline detail has an empty pager.
        ActionBarActivity empty = start(new Intent("mn.singleton.enkuso.zarmn.app.ZARDETAILOFFLINE"));
        assertEquals(0, ((ViewPager) empty.findViewById(R.id.pager)).getAdapter().getCount());
        // After a rotation the screen stays on the tapped page, which is the first loved ad.
        ActionBarActivity offline = followRotated(tapLoved(0));
        assertEquals(DetailTest.PRIUS, text(DetailTest.page(offline), R.id.description));
    }
}
