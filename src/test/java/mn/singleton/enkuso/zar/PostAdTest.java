/*
 * Tests the ad-posting screen under Robolectric against the local HTTP server. The helpers open
 * the add screen from the main screen's add button, fill every field with a fixed category, price
 * and phone, and press save. They then read the alert message and follow the success dialog to the
 * new ad's detail screen. The tests chain these helpers, and `alert()` reads whichever alert
 * dialog was shown last, so each check has to come right after the action that raises its dialog.
 * Failure cases turn the server off with `serverDown(true)` and back on afterwards. `server()`
 * asks the server over HTTP what it has stored, so a test can confirm an ad was or was not posted.
 */
package mn.singleton.enkuso.zar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

import mn.singleton.enkuso.zar.app.GetCategoryActivity;
import mn.singleton.enkuso.zar.app.R;
import mn.singleton.enkuso.zar.app.ZarDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PostAdTest extends AppTestBase {

    /**
     * Clicking the main screen's add button starts the add screen, and `follow(main)` is handed
     * the main activity to reach the activity that click started.
     */
    static ZarAddActivity openAdd() {
        Activity main = launch();
        main.findViewById(R.id.add).performClick();
        return follow(main);
    }

    /** The message of the latest alert dialog, once one shows a message and no progress. */
    static String alert() {
        // `ProgressDialog` is itself an `AlertDialog` subclass. The condition therefore excludes
        // it, so a save or upload progress that is still showing is never read as the answer, and
        // it also waits until a non-empty message has been set.
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
                    && shadowOf(dialog).getMessage().length() > 0;
        });
        // The latest dialog is looked up again once the condition holds, so the text returned is
        // from the dialog that satisfied the wait.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String server(String path) throws Exception {
        // Try-with-resources closes the response stream even when reading it throws.
        try (InputStream in = new URL("http://www.listings.example" + path).openStream()) {
            // With `\A` as delimiter the Scanner returns the whole body as one token. On an empty
            // body `next()` throws `NoSuchElementException` instead of returning an empty string.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    static void fill(ZarAddActivity add, String title) {
        // a touch brings back the whole list where a remembered category stands alone
        add.categorySelect.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        add.categorySelect.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // The screen's own selection handling sets the id for position 2. The test waits for the
        // id to become 2157 rather than reading it at once.
        add.categorySelect.setSelection(2);
        waitFor(() -> add.selectedCategoryId == 2157);
        add.title.setText(title);
        // The description is derived from the title so the detail check can expect title plus "
        // тайлбар".
        add.description.setText(title + " тайлбар");
        // This is a plain number, so the server accepts it; the refused-price test swaps it for
        // text.
        add.price.setText("150000");
        add.phone.setText("99001234");
    }

    /** Posts an ad from the add screen and opens its detail from the success message. */
    static ActionBarActivity post(String title) {
        return save(openAdd(), title);
    }

    static ActionBarActivity save(ZarAddActivity add, String title) {
        fill(add, title);
        click(add, add.getString(R.string.save));
        String message = alert();
        // The actual message is passed as the assertion text, so a failure shows what the server
        // answered.
        assertTrue(message, message.startsWith("Таны зар амжилттай нэмэгдлээ"));
        // `getNextStartedActivity` removes each entry it returns. The loop empties the queue, so
        // the wait below only sees the activity the dialog's OK button starts.
        while (shadowOf(add).getNextStartedActivity() != null) {
            // the camera and gallery were started before
        }
        // The positive button of the success dialog is what opens the posted ad.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // `peek` leaves the entry in place so `follow(add)` can still take it.
        waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        return follow(add);
    }

    /** Selects "Бараа зарна", which has children, and opens its picker at the first level. */
    static GetCategoryActivity openPicker(ZarAddActivity add) {
        // Position 3 has child categories, so selecting it starts the picker for a result instead
        // of setting a category id directly.
        add.categorySelect.setSelection(3);
        waitFor(() -> shadowOf(add).peekNextStartedActivityForResult() != null);
        // The picker is started from the captured intent itself, so it gets the same extras the
        // add screen put in.
        GetCategoryActivity picker = start(shadowOf(add).getNextStartedActivityForResult().intent);
        ListView list = (ListView) picker.findViewById(R.id.categorylist);
        // The first level is loaded once it shows its two entries; tapping before that would hit
        // an empty list.
        waitFor(() -> list.getAdapter().getCount() == 2);
        return picker;
    }

    /** Hands the finished picker's result back to the add screen. */
    static void returnPick(ZarAddActivity add, GetCategoryActivity picker) {
        // The picker finishes itself once a leaf is picked or a level fails. Its result code and
        // intent are only final after that.
        waitFor(picker::isFinishing);
        // The original request intent is passed back with the result, so the add screen's result
        // handling matches its own request.
        shadowOf(add).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void categoryWithChildrenIsPickedLevelByLevel() {
        ZarAddActivity add = openAdd();
        // The add screen's category spinner starts with nine entries.
        assertEquals(9, add.categorySelect.getAdapter().getCount());
        GetCategoryActivity picker = openPicker(add);
        ListView list = (ListView) picker.findViewById(R.id.categorylist);
        // Tapping the first entry descends one level. The wait below confirms the next level is
        // loaded, since its first entry is "Ухаалаг утас".
        list.performItemClick(null, 0, 0);
        waitFor(() -> "Ухаалаг утас".equals(list.getAdapter().getItem(0).toString()));
        // "Ухаалаг утас" is a leaf, so tapping it ends the picker with that category.
        list.performItemClick(null, 0, 0);
        returnPick(add, picker);
        // The leaf's id becomes the selection, and the spinner shows the full path joined with " >
        // ".
        assertEquals(4, add.selectedCategoryId);
        assertEquals("Бараа зарна > Гар утас > Ухаалаг утас", add.categorySelect.getSelectedItem());

    }

    @Test
    public void aLevelThatFailsToLoadPicksNoCategory() {
        ZarAddActivity add = openAdd();
        GetCategoryActivity picker = openPicker(add);
        // The server goes down only after the first level has loaded, so just the second level's
        // request fails.
        serverDown(true);
        ((ListView) picker.findViewById(R.id.categorylist)).performItemClick(null, 0, 0);
        returnPick(add, picker);
        // A failed level cancels the picker, and the add screen keeps no category (id 0).
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertEquals(0, add.selectedCategoryId);
    }

    @Test
    public void aRefusedOrUnansweredAdClosesItsProgress() {
        ZarAddActivity add = openAdd();
        fill(add, "Үнэгүй зар");
        // With the server down, saving shows the app's generic server message.
        serverDown(true);
        click(add, add.getString(R.string.save));
        assertEquals(add.getString(R.string.server), alert());
        serverDown(false);
        // A non-numeric price reaches the server, which refuses it with its own price message.
        add.price.setText("тохиролцоно");
        click(add, add.getString(R.string.save));
        assertEquals("Үнэ буруу байна", alert());
        // After both failures, no progress dialog may still be showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void aFailedUploadIsReported() {
        ZarAddActivity add = openAdd();
        add.imageView1.performClick();
        // Entry 1 of the image source dialog is the gallery, as the chooser action checked in the
        // photo test shows.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(add).getNextStartedActivityForResult().intent;
        serverDown(true);
        // The upload request fails, so the screen shows its error toast and keeps no uploaded
        // image id.
        shadowOf(add).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/server/images/red.png").getAbsoluteFile())));
        waitFor(() -> add.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(add.uploadedImages.isEmpty());
    }

    @Test
    public void anEmptyFieldIsWarnedAndNothingIsPosted() throws Exception {
        ZarAddActivity add = openAdd();
        fill(add, "Хоосон утастай зар");
        // The phone is cleared after `fill`, so it is the only invalid field.
        add.phone.setText("");
        click(add, add.getString(R.string.save));
        assertEquals(add.getString(R.string.invalid_phone), alert());
        // The keyword is part of the title, so any stored copy of this ad would show up; "[]"
        // means nothing was posted.
        assertEquals("[]", server("/api/search?keyword=" + Uri.encode("Хоосон утастай")));
    }

    @Test
    public void adWithPhotosIsPostedKeptRememberedAndOpened() throws Exception {
        ZarAddActivity add = openAdd();
        add.imageView1.performClick();
        // Entry 0 of the image source dialog is the camera.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No camera runs here, so the test writes the picture itself to the output URI the screen
        // asked the camera to use.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(Paths.get("stubs/server/images/red.png"), Paths.get(photo.getPath()), StandardCopyOption.REPLACE_EXISTING);
        // The result intent is empty because the photo is already at the output URI.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // This waits for the upload to be recorded and its progress dialog to close. The progress
        // then reads 100.
        waitFor(() -> add.uploadedImages.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(add.imageView1.getDrawable() instanceof BitmapDrawable);
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());

        add.imageView2.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        File picked = new File(add.getCacheDir(), "picked.png");
        // The picked picture is copied into the app's cache directory, and that file's URI is
        // returned as the gallery result.
        Files.copy(Paths.get("stubs/server/images/green.png"), picked.toPath());
        shadowOf(add).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> add.uploadedImages.size() == 2);
        assertTrue(add.imageView2.getDrawable() instanceof BitmapDrawable);

        // The first upload id is kept to show that replacing `imageView1` drops it.
        String first = add.uploadedImages.get(0);
        add.imageView1.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        gallery = shadowOf(add).getNextStartedActivityForResult().intent;
        // The same picture is picked again for `imageView1`. The count stays at two and the first
        // id is gone, so a replacement swaps an id rather than adding one.
        shadowOf(add).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, add.uploadedImages.size());
        assertFalse(add.uploadedImages.contains(first));

        ActionBarActivity detail = save(add, "Гагнуурчин ажил хайж байна");
        assertTrue(detail instanceof ZarDetailActivity);
        View page = DetailTest.loadedPage(detail);
        assertEquals("Гагнуурчин ажил хайж байна тайлбар", text(page, R.id.description));
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.imageLayout)).getChildCount());
        // The server's search answer contains "/uploads/" paths, so the stored ad kept the
        // uploaded images.
        assertTrue(server("/api/search?keyword=" + Uri.encode("гагнуурчин")).contains("/uploads/"));
        // The app records its posted ads in this shared preferences entry.
        String mine = detail.getSharedPreferences("zarmn_added_zar", Context.MODE_PRIVATE).getString("added_zar", "");
        assertTrue(mine.contains("Гагнуурчин ажил хайж байна"));

        // A fresh add screen is prefilled with the last phone and shows only the last category,
        // which is why `fill` first touches the spinner.
        ZarAddActivity again = openAdd();
        assertEquals("99001234", again.phone.getText().toString());
        assertEquals("Ажил хайж байна", again.categorySelect.getSelectedItem());
    }
}
