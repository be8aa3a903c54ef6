/*
 * Shows the ads the user has posted, one per page in a swipeable pager, and lets the user delete,
 * call about, share or favourite the ad on screen. onCreate reads both the posted-ads list and the
 * favourites list from preferences, where each is kept as a JSON array. The page-change listener
 * keeps currentPage, the action bar title and the heart icon in step with the pager. A delete
 * takes a stored password or asks for one, and doDelete sends a Volley request; on a success or
 * NOT_FOUND reply it rewrites the stored list and closes the screen. Each page is a ZarFragment
 * that renders one ad with its images and sends image taps to an image viewer activity.
 */
package mn.singleton.enkuso.zar.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.IconButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import mn.singleton.enkuso.zar.AppController;
import mn.singleton.enkuso.zar.model.ZarDelgerengui;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * currentPage indexes addedZarList, and every button handler reads the ad on screen through it, so
 * it must match the pager's selected page.
 */
public class AddedZarDetailActivity extends ActionBarActivity {

    /**
     * Preferences file that holds the "added_zar" JSON array and one "zar_password_<id>" entry per
     * posted ad.
     */
    public static final String PREF_NAME = "zarmn_added_zar";
    /**
     * Static so that the static nested ZarFragment can reach it; it is assigned at the end of
     * onCreate.
     */
    private static ImageLoader imageLoader;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Pager index of the ad on screen. It starts from the "id" extra and then follows
     * onPageSelected.
     */
    private int currentPage;
    /**
     * Prefix of every page title. It comes from the "title" extra.
     */
    private String title = "";
    /**
     * Number of ads as loaded in onCreate. A removal does not change it, but the screen closes
     * after any removal.
     */
    private int totalPage;
    private ProgressDialog dialog;
    private IconButton loveButton;
    /**
     * Ads the user posted, in stored order. The pager's positions are indexes into this list.
     */
    private ArrayList<ZarDelgerengui> addedZarList = new ArrayList<ZarDelgerengui>();
    /**
     * Favourite ads, shared through the "myPrefs" file, so changes here are visible to the other
     * detail screens.
     */
    private ArrayList<ZarDelgerengui> lovedZarlist = new ArrayList<ZarDelgerengui>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zar_detail);

        try {
            // The "id" extra is a page index, not an ad id; when it is missing, the first page is
            // shown.
            currentPage = getIntent().getIntExtra("id", 0);
            title = getIntent().getStringExtra("title");
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);


        SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // An empty string is the default when nothing is saved yet; Gson returns null for it, and
        // the null check below leaves the list empty.
        String savedZarsJSONString = settings.getString("added_zar", "");
        ZarDelgerengui[] zars = new Gson().fromJson(savedZarsJSONString, ZarDelgerengui[].class);
        if (zars != null) {
            Collections.addAll(addedZarList, zars);
        }
        totalPage = addedZarList.size();
        // The love button keeps the favourites, the same list as the other detail screens.
        ZarDelgerengui[] loved = new Gson().fromJson(getSharedPreferences("myPrefs", MODE_PRIVATE)
                .getString(ZarDetailActivity.SAVED_ZARS, ""), ZarDelgerengui[].class);
        if (loved != null) {
            Collections.addAll(lovedZarlist, loved);
        }

        loveButton = (IconButton) findViewById(R.id.love);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ZarOnPageChangeListener());
        // A -1 index opens the last page. With 5 ads, -1 selects page 4.
        mViewPager.setCurrentItem(currentPage != -1 ? currentPage : totalPage -1);

        imageLoader = AppController.getInstance().getImageLoader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.added_zar_detail, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(getString(R.string.searchHint));
        searchView.setQueryRefinementEnabled(true);
        // Ties the search view to this activity's searchable configuration, so a submitted query
        // is sent as a search intent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // The trash icon is drawn from the Font Awesome glyph through Iconify, tinted light red
        // and sized for the action bar.
        menu.findItem(R.id.action_delete).setIcon(
                new IconDrawable(this, Iconify.IconValue.fa_trash_o)
                        .colorRes(R.color.light_red)
                        .actionBarSize());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_prev) {

            // Stays put on the first page. Otherwise the pager moves back and the listener updates
            // currentPage.
            if (currentPage > 0) {
                mViewPager.setCurrentItem(currentPage - 1);
            }

        } else if (id == R.id.action_next) {

            // Moves one page forward. currentPage changes only when the listener reports the new
            // page.
            if (currentPage < totalPage) {
                mViewPager.setCurrentItem(currentPage + 1);
            }

        } else if (id == R.id.action_delete) {
            onDeleteButtonClick(null);
        } else if (id == R.id.action_search) {
            // Search is left to the default handling. The expanded search view submits queries
            // itself.
            handled = super.onOptionsItemSelected(item);
        } else if (id == android.R.id.home) {
            // Home just finishes this screen, returning to whatever opened it.
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @SuppressWarnings("UnusedParameters")
    public void onDeleteButtonClick(View v) {

        // The ad to delete is the one on screen.
        final int id = addedZarList.get(currentPage).getId();
        SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // Passwords are stored per ad id; ad 42 reads the key "zar_password_42". A missing key
        // yields the empty default.
        String password = pref.getString("zar_password_" + String.valueOf(id), "");
        // With no stored password the user is asked for the ad's delete code before any request is
        // sent.
        if (password == null || password.length() == 0) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("Зар устгах кодоо оруулна уу");

            // Set an EditText view to get user input
            final EditText input = new EditText(this);

            alert.setView(input);

            alert.setPositiveButton("Устгах", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    String password = input.getText().toString();

                    // The typed password is URL-encoded, so characters such as '&' or spaces stay
                    // inside the password parameter.
                    String url = "http://www.adboard.example/api/delete?id=" + String.valueOf(id) + "&password=" + Uri.encode(password);
                    doDelete(url, id);
                }
            });

            // The negative button only closes the dialog; nothing is sent.
            alert.setNegativeButton("Буцах", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();
        } else {

            // A stored password is sent without asking the user.
            String url = "http://www.adboard.example/api/delete?id=" + String.valueOf(id) + "&password=" + Uri.encode(password);
            doDelete(url, id);

        }
    }

    private void doDelete(String url, final int id) {

        // The spinner is kept in a field because both Volley listeners dismiss it when the request
        // ends.
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle(getString(R.string.loading));
        dialog.setMessage(getString(R.string.wait));
        dialog.show();

        // A GET with no body; the server's answer to the delete is read from the JSON reply.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // getBoolean throws JSONException when "success" is absent; the catch
                            // below handles that case and the spinner is still dismissed.
                            if (response.getBoolean("success")) {

                                // Drops every entry whose id matches the deleted ad.
                                for (int i = 0; i < addedZarList.size(); i++) {
                                    if (addedZarList.get(i).getId() == id) {
                                        addedZarList.remove(i);
                                    }
                                }

                                // The whole remaining list is written back to the store. commit
                                // writes synchronously before the success dialog appears.
                                String myPrefsJSONString = new Gson().toJson(addedZarList);
                                SharedPreferences myPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                                SharedPreferences.Editor editor = myPrefs.edit();
                                editor.putString("added_zar", myPrefsJSONString);
                                editor.commit();

                                alertDialogThenFinish("Зар устгах","Таны зар амжилттай устгагдлаа");

                            }else{

                                // On a failure the "message" field picks the case. A wrong
                                // password only shows an error and keeps the screen open.
                                if(response.getString("message").equals("INVALID_PASSWORD")){

                                    alertDialog(getString(R.string.error),"Нууц үг буруу байна");

                                }
                                else if(response.getString("message").equals("NOT_FOUND")){

                                    // NOT_FOUND means the server no longer has the ad, so it is
                                    // removed locally and reported exactly as a successful delete.
                                    for (int i = 0; i < addedZarList.size(); i++) {
                                        if (addedZarList.get(i).getId() == id) {
                                            addedZarList.remove(i);
                                        }
                                    }

                                    String myPrefsJSONString = new Gson().toJson(addedZarList);
                                    SharedPreferences myPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                                    SharedPreferences.Editor editor = myPrefs.edit();
                                    editor.putString("added_zar", myPrefsJSONString);
                                    editor.commit();

                                    alertDialogThenFinish("Зар устгах","Таны зар амжилттай устгагдлаа");

                                }
                                else {

                                    // Any other failure message gets a generic retry prompt.
                                    alertDialog(getString(R.string.error),"Алдаа гарлаа. Дахин оролдоно уу");
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block dismisses the spinner whether the reply was
                            // handled or failed to parse.
                            dialog.dismiss();
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP errors land here. They are logged, shown to the user, and the
                // spinner is dismissed.
                VolleyLog.d("myApp", "Error: " + error.getMessage());
                alertDialog(getString(R.string.error), getString(R.string.server));
                dialog.dismiss();
            }
        });
        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "zar_detail_request");
    }

    /**
     * Shows a message whose OK button only closes it; the screen stays open.
     */
    public void alertDialog(String title, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);

        builder.setMessage(message);

        builder.setPositiveButton("OK",

                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.show();
    }

    /**
     * Closes the activity only after the user taps OK, so the result message is read before
     * leaving.
     */
    public void alertDialogThenFinish(String title,String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);

        builder.setMessage(message);

        builder.setPositiveButton("OK",

                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                    }
                });

        builder.show();
    }

    @SuppressWarnings("UnusedParameters")
    public void onDialButtonClick(View v) {
        // Uses the phone number of the ad on screen; a null or empty number does nothing.
        String phoneNumber = addedZarList.get(currentPage).getPhone();
        if (phoneNumber != null && phoneNumber.length() > 0) {
            // ACTION_DIAL opens the dialer with the number filled in and lets the user place the
            // call, so no call permission is needed.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void onLoveButtonClick(View v) {
        // Toggles the ad on screen in the favourites. With favourites [3, 7] and ad 7 on screen,
        // the list becomes [3] and the heart turns to an outline.
        ZarDelgerengui zar = getCurrentZarDelgerengui();
        if (zar != null) {
            boolean loved = false;
            for (int i = 0; i < lovedZarlist.size(); i++) {
                if (lovedZarlist.get(i).getId() == zar.getId()) {
                    lovedZarlist.remove(i);
                    loved = true;
                    break;
                }
            }
            if (!loved) {
                lovedZarlist.add(zar);
            }
            updateLoveButton();
        }
        // The whole favourites list is rewritten to "myPrefs" under ZarDetailActivity.SAVED_ZARS
        // after each tap.
        String myPrefsJSONString = new Gson().toJson(lovedZarlist);
        SharedPreferences myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putString(ZarDetailActivity.SAVED_ZARS, myPrefsJSONString);
        editor.commit();
    }

    @SuppressWarnings("UnusedParameters")
    public void onShareButtonClick(View v) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The subject is the ad's name. The text is the name followed by the ad's public page
        // address built from its id.
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, addedZarList.get(currentPage).getName());
        sharingIntent.putExtra(Intent.EXTRA_TEXT, addedZarList.get(currentPage).getName() + " http://www.adboard.example/p/" + String.valueOf(addedZarList.get(currentPage).getId()));
        startActivity(Intent.createChooser(sharingIntent, "Зар түгээх"));
    }

    /**
     * Reads the current ad from addedZarList using currentPage.
     */
    private ZarDelgerengui getCurrentZarDelgerengui() {
        return addedZarList.get(currentPage);
    }

    /**
     * Linear scan of the favourites by ad id; ad objects are never compared directly.
     */
    private boolean isLoved(int id) {
        boolean loved = false;
        for (ZarDelgerengui zar : lovedZarlist) {
            if (zar.getId() == id) {
                loved = true;
                break;
            }
        }
        return loved;
    }

    /**
     * Public because each fragment calls it after rendering. The brace text is Iconify markup that
     * IconButton draws as a filled heart or an outline heart.
     */
    public void updateLoveButton() {
        ZarDelgerengui zar = getCurrentZarDelgerengui();
        if (zar != null) {
            if (isLoved(zar.getId())) {
                loveButton.setText("{fa-heart}");
            } else {
                loveButton.setText("{fa-heart-o}");
            }
        }
    }

    private void changeTitle() {
        // The title counts from one; with title "Cars" on page index 2 of 5, it shows "Cars
        // (3/5)".
        getSupportActionBar().setTitle(mSectionsPagerAdapter.getPageTitle(currentPage));
    }

    /**
     * Keeps the activity state in step with swipes and with the prev and next menu actions.
     */
    public class ZarOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // currentPage is set first because changeTitle and updateLoveButton both read it.
            currentPage = position;
            changeTitle();
            updateLoveButton();
            super.onPageSelected(position);
        }
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the fragment manager, so getItem runs only
     * when a position has no fragment yet.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // setZar must follow newInstance because it writes into the arguments bundle that
            // newInstance creates.
            ZarFragment fragment = ZarFragment.newInstance(addedZarList.get(position).getId());
            fragment.setZar(addedZarList.get(position));
            return fragment;
        }

        @Override
        public int getCount() {
            return addedZarList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Built from the title extra and the one-based position over the current count.
            return title + " (" + String.valueOf(position + 1) + "/" + String.valueOf(getCount()) + ")";
        }
    }

    /**
     * Renders one ad. It is public and static with an empty constructor, so the system can
     * re-create it from its arguments.
     */
    public static class ZarFragment extends Fragment {

        /**
         * Argument key for the ad id. The full ad is stored as JSON under the separate "zar" key.
         */
        private static final String ARG_ZAR_ID = "section_number";
        private TextView title;
        private TextView createdAt;
        private TextView description;
        private TextView phone;
        private TextView price;
        private LinearLayout imagesLayout;
        private ArrayList<String> images;
        private ZarDelgerengui zar;

        public ZarFragment() {
        }

        public static ZarFragment newInstance(int zarId) {
            ZarFragment fragment = new ZarFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_ZAR_ID, zarId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated without attaching; the pager adds the view itself.
            View rootView = inflater.inflate(R.layout.fragment_zar_detail, container, false);

            // The loading indicator is hidden at once, because the ad data is already local.
            rootView.findViewById(R.id.loading).setVisibility(View.GONE);

            title = (TextView) rootView.findViewById(R.id.title);
            createdAt = (TextView) rootView.findViewById(R.id.createdAt);
            description = (TextView) rootView.findViewById(R.id.description);
            phone = (TextView) rootView.findViewById(R.id.phone);
            price = (TextView) rootView.findViewById(R.id.price);
            imagesLayout = (LinearLayout) rootView.findViewById(R.id.imageLayout);

            // A fragment that the system re-creates, as on rotation, takes its ad from the arguments.
            if (zar == null) {
                zar = new Gson().fromJson(getArguments().getString("zar"), ZarDelgerengui.class);
            }
            displayData();

            return rootView;
        }

        /**
         * Keeps the ad in the field for immediate display and as JSON in the arguments, so a
         * re-created fragment can restore it.
         */
        public void setZar(ZarDelgerengui zar) {
            this.zar = zar;
            getArguments().putString("zar", new Gson().toJson(zar));
        }

        /**
         * Without an ad, the page keeps its empty layout.
         */
        private void displayData() {
            if (zar == null) {
                return;
            }

            title.setText(zar.getName());
            createdAt.setText(zar.getCreatedAt());
            description.setText(zar.getDescription());
            phone.setText(zar.getPhone());
            price.setText(zar.getFriendlyPrice());

            // Image paths are relative, so each one is prefixed with the site's host before
            // loading.
            String[] images = zar.getImages();
            // A copy is kept in the field, because the image click listener sends this list to the
            // viewer.
            this.images = new ArrayList<String>(Arrays.asList(images));

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Each image view gets its own index, so tapping the third image opens the viewer at
            // position 2.
            int position = 0;
            for (String image : images) {
                NetworkImageView imageView = new NetworkImageView(getActivity());
                imageView.setLayoutParams(layoutParams);
                imageView.setPadding(0, 0, 0, 4);
                imageView.setImageUrl("http://www.adboard.example" + image, imageLoader);
                imagesLayout.addView(imageView);
                imageView.setOnClickListener(new OnImageClickListener(position));
                position++;
            }

            ((AddedZarDetailActivity) getActivity()).updateLoveButton();
        }

        /**
         * Returns the ad this page shows, or null before one is set.
         */
        public ZarDelgerengui getZarDelgerengui() {
            return zar != null ? zar : null;
        }

        /**
         * Remembers which image was tapped, so the viewer can open on that image.
         */
        private class OnImageClickListener implements View.OnClickListener {

            private final int position;

            public OnImageClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {

                // An implicit intent by action string; the activity that declares this action
                // receives the full image list and the starting position.
                Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.ZARIMAGES");
                intent.putStringArrayListExtra("images", images);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        }
    }
}
