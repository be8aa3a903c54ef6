/*
 * Robolectric tests for the user's own ads, added through PostAdTest.post. The app keeps these ads
 * as JSON under added_zar, and each ad's password under zar_password_ plus the ad's id, in the
 * zarmn_added_zar preferences that mine and myAds read. The tests page, dial, share and love an
 * own ad, then delete it with the stored password or with one typed in when none is stored. They
 * also check that an ad already gone from the server still leaves the list.
 */
package mn.singleton.enkuso.zar;

import static mn.singleton.enkuso.zar.PostAdTest.alert;
import static mn.singleton.enkuso.zar.PostAdTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.Gson;

import java.io.FileNotFoundException;

import mn.singleton.enkuso.zar.app.AddedZarDetailActivity;
import mn.singleton.enkuso.zar.app.AddedZarListActivity;
import mn.singleton.enkuso.zar.app.R;
import mn.singleton.enkuso.zar.model.ZarDelgerengui;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyAdsTest extends AppTestBase {

    static SharedPreferences mine() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("zarmn_added_zar", Context.MODE_PRIVATE);
    }

    static ZarDelgerengui[] myAds() {
        // Gson returns null for an empty string, so this is called only after something has been
        // posted.
        return new Gson().fromJson(mine().getString("added_zar", ""), ZarDelgerengui[].class);
    }

    /** Taps the ad at position in the list of my ads; returns the list. */
    static Activity tapMyAd(int position) {
        Activity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_added_zar_list);
        Activity list = follow(main);
        assertTrue(list instanceof AddedZarListActivity);
        GridView grid = (GridView) list.findViewById(R.id.zarList);
        grid.performItemClick(null, position, position);
        return list;
    }

    static ActionBarActivity openMyAd(int position) {
        ActionBarActivity detail = follow(tapMyAd(position));
        assertTrue(detail instanceof AddedZarDetailActivity);
        return detail;
    }

    static String delete(ActionBarActivity detail) {
        shadowOf(detail).clickMenuItem(R.id.action_delete);
        // Returns the text that alert reads from the dialog shown after the delete.
        return alert();
    }

    @Test
    public void myAdsArePagedDialledSharedAndDeletedWithTheStoredPassword() throws Exception {
        post("Нүүрсний тэрэг зарна");
        post("Морин тэрэг зарна");
        ActionBarActivity detail = openMyAd(1);
        // The second of two ads; the counter is one-based.
        assertEquals("Зар (2/2)", detail.getSupportActionBar().getTitle());
        shadowOf(detail).clickMenuItem(R.id.action_prev);
        assertEquals("Зар (1/2)", detail.getSupportActionBar().getTitle());
        shadowOf(detail).clickMenuItem(R.id.action_next);

        click(detail, detail.getString(R.string.dial));
        assertEquals("tel:99001234", shadowOf(detail).getNextStartedActivity().getDataString());
        click(detail, detail.getString(R.string.share));
        // The second stored ad is the one shown, and its id ends the share link.
        int id = myAds()[1].getId();
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Морин тэрэг зарна http://www.adboard.example/p/" + id, share.getStringExtra(Intent.EXTRA_TEXT));
        detail.findViewById(R.id.love).performClick();
        // Loving an own ad copies it to the loved store and leaves the list of own ads unchanged.
        assertEquals(2, myAds().length);
        assertTrue(detail.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("saved_zar", "").contains("Морин тэрэг"));

        assertEquals("Таны зар амжилттай устгагдлаа", delete(detail));
        // A successful delete also removes the ad from the local store.
        assertEquals(1, myAds().length);
        try {
            // java.net URL streams throw FileNotFoundException on a 404, so reaching the catch
            // shows the server no longer has the ad.
            PostAdTest.server("/api/productDetail?id=" + id);
            throw new AssertionError("still on the server");
        } catch (FileNotFoundException expected) {
            // 404
        }
        // Confirming the result dialog finishes the detail screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
    }

    @Test
    public void withoutAStoredPasswordOneIsAskedAndAWrongOneRefused() {
        post("Хуучин хувцас зарна");
        // Removing the stored password makes the delete ask for one; commit writes before the
        // screen reads the preferences.
        mine().edit().remove("zar_password_" + myAds()[0].getId()).commit();
        ActionBarActivity detail = openMyAd(0);
        shadowOf(detail).clickMenuItem(R.id.action_delete);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt has one text field; a wrong password brings the refusal and the ad stays.
        views(ask.getWindow().getDecorView(), EditText.class).get(0).setText("буруу");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Нууц үг буруу байна", alert());
        assertEquals(1, myAds().length);
    }

    @Test
    public void myAdKeepsItsPageOnRotation() {
        post("Хуучин дугуй зарна");
        ActionBarActivity detail = followRotated(tapMyAd(0));
        assertEquals("Хуучин дугуй зарна", text(DetailTest.page(detail), R.id.title));
    }

    @Test
    public void anAdTheServerNoLongerHasLeavesTheList() throws Exception {
        post("Тавилга зарна");
        int id = myAds()[0].getId();
        // Deletes the ad on the server first, using the stored password, so the app's own delete
        // finds it gone; it still reports success and clears the local list.
        PostAdTest.server("/api/delete?id=" + id + "&password=" + mine().getString("zar_password_" + id, ""));
        assertEquals("Таны зар амжилттай устгагдлаа", delete(openMyAd(0)));
        assertEquals(0, myAds().length);
    }
}
