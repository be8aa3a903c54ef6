/*
 * Shows listing items as swipeable pages, one fragment per item, starting from the list and
 * position passed in the launching intent. Each fragment shows the item's summary from that list
 * and then swaps in the full detail fetched over Volley. When the user reaches the last loaded
 * item, the next page of the list URL is fetched and appended to the same zarList the adapter
 * reads. Favourites are kept as a Gson JSON array in shared preferences, read in onCreate and
 * rewritten on each love-button click. Fragments call back into updateLoveButton once their detail
 * arrives.
 */
package mn.singleton.enkuso.zar.app;

import android.app.SearchManager;
import android.content.Context;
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
import android.widget.IconButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mn.singleton.enkuso.zar.AppController;
import mn.singleton.enkuso.zar.model.Zar;
import mn.singleton.enkuso.zar.model.ZarDelgerengui;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZarDetailActivity extends ActionBarActivity {

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Pager position of the shown item, set by onPageSelected and read by the dial, share and
     * prev/next actions.
     */
    private int currentPage;
    /**
     * Number of items loaded so far (zarList.size()), not a count of list pages; it is used to
     * work out the next list page number.
     */
    private int totalPage;
    List<Zar> zarList;
    private IconButton loveButton;
    /**
     * Set while a next-page request is in flight, so repeated page selections near the end don't
     * queue duplicate requests.
     */
    private boolean loadingMore = false;
    /**
     * Cleared once a list page comes back shorter than a full page or fails, which stops all
     * further page loads.
     */
    private boolean loadMore = true;
    private String listUrl;
    private String title = "";
    /**
     * In-memory copy of the saved favourites, matched only by item id and written back whole to
     * preferences.
     */
    private ArrayList<ZarDelgerengui> lovedZarlist =  new ArrayList<ZarDelgerengui>();
    public static final String SAVED_ZARS = "saved_zar";
    public static final String tag_json_obj = "json_object_req";
    public static final String tag_zar_detail = "json_object_req_zar";

    /**
     * Static so the static ZarFragment can reach it; assigned at the end of onCreate from the
     * app-wide loader.
     */
    private static ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zar_detail);
        try {
            // Any exception while reading the extras is only printed, and setup continues with
            // whatever fields were already assigned.
            zarList = getIntent().getParcelableArrayListExtra("zar_list");
            currentPage = getIntent().getIntExtra("id", 0);
            listUrl = getIntent().getStringExtra("url");
            totalPage = zarList.size();
            // A full last page suggests more pages exist. With a page size of 20, 40 items gives
            // true and 35 gives false; an empty list also gives true, since 0 % n == 0.
            loadMore = totalPage % ZarListActivity.PER_PAGE == 0;
            title = getIntent().getStringExtra("title");
        } catch(Exception e) {
            e.printStackTrace();
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);

        SharedPreferences myPrefs;
        myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        String savedZarsJSONString = myPrefs.getString(SAVED_ZARS, "");
        Gson gson = new Gson();
        // Gson returns null for the empty default string, so on first run no favourites are added.
        ZarDelgerengui[] zars = gson.fromJson(savedZarsJSONString, ZarDelgerengui[].class);
        if(zars != null) {
            Collections.addAll(lovedZarlist, zars);
        }
        loveButton = (IconButton) findViewById(R.id.love);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ZarOnPageChangeListener());
        // The "id" extra is treated as a pager position here, not as an item id.
        mViewPager.setCurrentItem(currentPage);
        imageLoader = AppController.getInstance().getImageLoader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zar_detail, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(getString(R.string.searchHint));
        searchView.setQueryRefinementEnabled(true);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        // Prev/next only move the pager; currentPage itself changes in onPageSelected.
        if (id == R.id.action_prev) {
            if(currentPage > 0) {
                mViewPager.setCurrentItem(currentPage - 1);
            }
        } else if (id == R.id.action_next) {
            if(currentPage < totalPage) {
                mViewPager.setCurrentItem(currentPage + 1);
            }
        } else if (id == R.id.action_search) {
        } else if (id == android.R.id.home) {
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
    public void onDialButtonClick(View view) {
        // Uses the summary entry's phone, so this works before the detail has loaded; ACTION_DIAL
        // only opens the dialer with the number filled in.
        String phoneNumber = zarList.get(currentPage).getPhone();
        if(phoneNumber!=null && phoneNumber.length()>0) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:"+ phoneNumber));
            startActivity(callIntent);
        }
    }

    /**
     * Toggles the current item: it removes the first saved entry with the same id, otherwise it
     * appends the loaded detail. Nothing changes while the detail is missing, but the list is
     * still written back to preferences.
     */
    public void onLoveButtonClick(View view) {
        ZarDelgerengui zarDelgerengui = getCurrentZarDelgerengui();
        if(zarDelgerengui != null) {
            boolean removed = false;
            for(int i =0; i < lovedZarlist.size(); i++) {
                if (lovedZarlist.get(i).getId() == zarDelgerengui.getId()) {
                    lovedZarlist.remove(i);
                    removed = true;
                    break;
                }
            }
            if(!removed) {
                lovedZarlist.add(zarDelgerengui);
            }
            updateLoveButton();
        }

        Gson gson = new Gson();
        String savedZarsJSONString = gson.toJson(lovedZarlist);

        SharedPreferences myPrefs;
        myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        SharedPreferences.Editor e = myPrefs.edit();
        e.putString(SAVED_ZARS, savedZarsJSONString);
        // commit writes synchronously on the calling thread, so preferences are updated before the
        // click handler returns.
        e.commit();
    }

    public void onShareButtonClick(View view) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, zarList.get(currentPage).getName());
        // Shared text is the item name followed by a public page link built from the item id.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, zarList.get(currentPage).getName() + " http://www.zar.example/p/" + String.valueOf(zarList.get(currentPage).getId()));
        startActivity(Intent.createChooser(sharingIntent, "Зар түгээх"));
    }
    /**
     * Returns null when the current page's fragment doesn't exist yet, is still loading, or
     * finished with an error (zar is then still null).
     */
    private ZarDelgerengui getCurrentZarDelgerengui() {
        boolean loaded;
        // FragmentPagerAdapter tags its fragments with the pager id and position
        ZarFragment fragment = (ZarFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + mViewPager.getCurrentItem());
        if(fragment!=null) {
            loaded = !fragment.loading;
        } else {
            return null;
        }
        return loaded ? fragment.getZarDelgerengui(): null;
    }
    /**
     * Linear scan by id; the list holds only the user's favourites.
     */
    private boolean isLoved(int id) {
        boolean loved = false;
        for(ZarDelgerengui zar : lovedZarlist) {
            if(zar.getId() == id) {
                loved = true;
                break;
            }
        }

        return loved;
    }
    /**
     * Filled heart for a saved item, outline otherwise. While the new page's detail is still
     * loading the icon is left as it was, and the fragment calls back here once its response
     * arrives.
     */
    public void updateLoveButton() {
        ZarDelgerengui zar = getCurrentZarDelgerengui();
        if(zar != null) {
            if (isLoved(zar.getId())) {
                loveButton.setText("{fa-heart}");
            } else {
                loveButton.setText("{fa-heart-o}");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Also cancelled when the activity is destroyed without finish(), as on rotation, so no
        // detail response reaches a fragment that has lost its activity.
        AppController.getInstance().cancelPendingRequests(tag_zar_detail);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Cancels on finish as well, so detail responses stop as soon as the user leaves, before
        // onDestroy runs.
        AppController.getInstance().cancelPendingRequests(tag_zar_detail);
        super.finish();
    }
    /**
     * Detail page for one item: it shows the summary handed over by the adapter, then fetches and
     * shows the full detail for the id in its arguments.
     */
    public static class ZarFragment extends Fragment {
        private static final String ARG_ZAR_ID = "section_number";
        private TextView title;
        private TextView createdAt;
        private TextView description;
        private TextView phone;
        private TextView price;
        private ProgressBar load;
        private LinearLayout imagesLayout;
        private Zar summaryZar;
        private ZarDelgerengui zar;
        /**
         * Public so the activity can tell whether getZarDelgerengui is final; true from loadData
         * until the response or error callback.
         */
        public boolean loading = false;
        /**
         * Image paths of the loaded detail, passed whole to the image viewer along with the tapped
         * index.
         */
        private ArrayList<String> images;

        /**
         * zarId is the item id, not the pager position; it builds the detail URL.
         */
        public static ZarFragment newInstance(int zarId) {
            ZarFragment fragment = new ZarFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_ZAR_ID, zarId);
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Runs again each time the pager re-creates this fragment's view, so a retained detail
            // is shown at once. A fresh detail request is still issued on every view creation.
            View rootView = inflater.inflate(R.layout.fragment_zar_detail, container, false);
            load = (ProgressBar) rootView.findViewById(R.id.loading);
            title = (TextView) rootView.findViewById(R.id.title);
            createdAt = (TextView) rootView.findViewById(R.id.createdAt);
            description = (TextView) rootView.findViewById(R.id.description);
            phone = (TextView) rootView.findViewById(R.id.phone);
            price = (TextView) rootView.findViewById(R.id.price);
            imagesLayout = (LinearLayout) rootView.findViewById(R.id.imageLayout);
            displayData();
            loadData("http://www.zar.example/api/productDetail?id=" + Integer.toString(getArguments().getInt(ARG_ZAR_ID)));
            return rootView;
        }
        /**
         * Holds the list entry that displayData falls back to until the detail arrives.
         */
        public void setZar(Zar zar) {
            summaryZar = zar;
        }
        /**
         * Detail takes precedence over the summary. The detail branch doesn't set createdAt, so
         * any time-ago text from the summary stays, and the summary description gets "..." to mark
         * it as shortened.
         */
        private void displayData() {
            if(zar != null) {
                load.setVisibility(View.GONE);
                title.setText(zar.getName());
                description.setText(zar.getDescription());
                phone.setText(zar.getPhone());
                price.setText(zar.getFriendlyPrice());
                String[] images = zar.getImages();
                int i = 0;
                // Index i in the loop below matches the position in this list, which the image
                // viewer opens at.
                this.images = new ArrayList<String>(Arrays.asList(images));
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // Clears earlier images so a second displayData on the same view, such as a
                // response arriving after the view was re-created, doesn't duplicate them.
                imagesLayout.removeAllViews();
                for(String image: images) {
                    NetworkImageView imageView = new NetworkImageView(getActivity());
                    imageView.setLayoutParams(params);
                    imageView.setPadding(0, 0, 0, 4);
                    // Image paths are relative and get the site host prepended, e.g. "/img/a.jpg"
                    // becomes the full image URL on that host.
                    imageView.setImageUrl("http://www.zar.example" + image, imageLoader);
                    imagesLayout.addView(imageView);
                    imageView.setOnClickListener(new OnImageClickListener(i));
                    i+=1;
                }
                ((ZarDetailActivity)getActivity()).updateLoveButton();
            } else if(summaryZar != null) {
                title.setText(summaryZar.getName());
                createdAt.setText(summaryZar.getTimeAgo());
                description.setText(summaryZar.getShortDescription() + "...");
                phone.setText(summaryZar.getPhone());
                price.setText(summaryZar.getFriendlyPrice());
            }
        }
        /**
         * The response is parsed into ZarDelgerengui and shown. On error only the flag is cleared,
         * so zar stays null and this page can't be loved. The tag lets the activity cancel the
         * request.
         */
        private void loadData(String url) {
            loading = true;
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = new Gson();
                        zar = gson.fromJson(response.toString(), ZarDelgerengui.class);
                        loading = false;
                        displayData();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("myApp", "Error: " + error.getMessage());
                        loading = false;
                    }
                });
            AppController.getInstance().addToRequestQueue(jsonObjReq, tag_zar_detail);
        }

        public ZarDelgerengui getZarDelgerengui() {
            if(this.zar != null) {
                return zar;
            } else {
                return null;
            }
        }

        /**
         * Captures the tapped image's index; opens the viewer through an implicit action string
         * with the full image list.
         */
        private class OnImageClickListener implements View.OnClickListener {
            private final int position;

            public OnImageClickListener(int position)
            {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.ZARIMAGES");
                intent.putStringArrayListExtra("images", images);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        }
    }

    /**
     * getItem is only called for positions that have no fragment in the FragmentManager yet. After
     * an append, notifyDataSetChanged grows the count while existing positions keep their
     * fragments.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment gets the item id for its detail URL and the list entry as its interim
            // summary.
            ZarFragment zarfragment =  ZarFragment.newInstance(zarList.get(position).getId());
            zarfragment.setZar(zarList.get(position));
            return zarfragment;
        }

        @Override
        public int getCount() {
            return zarList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // E.g. title "Cars", position 0, 35 items gives "Cars (1/35)"; it grows as pages are
            // appended.
            return title + " (" + String.valueOf(position + 1) + "/" + String.valueOf(getCount()) + ")";
        }
    }
    public class ZarOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // currentPage is updated first because changeTitle and updateLoveButton read it.
            currentPage = position;
            // Fires once the user lands on the last loaded item, while more pages may exist and
            // none is loading.
            if(loadMore && currentPage >= (totalPage - 1) && !loadingMore) {
                // E.g. 40 items with a page size of 20 gives page 3; this assumes every earlier
                // page was full.
                int page = (totalPage / ZarListActivity.PER_PAGE) + 1;
                // Appends "&page=3" when listUrl already has a query, "?page=3" otherwise.
                String url = listUrl + (listUrl.contains("?") ? "&" : "?");
                loadingMore = true;
                loadListData(url + "page=" + String.valueOf(page));
            }
            // Refreshes the "(n/total)" title and the love icon for the new position.
            changeTitle();
            updateLoveButton();
            super.onPageSelected(position);
        }
    }
    private void changeTitle() {
        getSupportActionBar().setTitle(mSectionsPagerAdapter.getPageTitle(currentPage));
    }
    /**
     * Appends the next list page to zarList in place. A short page ends further loading; an error
     * ends it as well and clears the in-flight flag.
     */
    private void loadListData(String url) {
        if(loadMore) {
            loadingMore = true;
            JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Gson gson = new Gson();
                        // A page shorter than a full page is treated as the last one, so later
                        // selections of the final item fetch nothing.
                        Zar[] zars = gson.fromJson(response.toString(), Zar[].class);
                        if(zars.length < ZarListActivity.PER_PAGE) {
                            loadMore = false;
                        }
                        Collections.addAll(zarList, zars);
                        totalPage = zarList.size();
                        // totalPage and the adapter count follow the grown list, and changeTitle
                        // refreshes the "(n/total)" counter without a page change.
                        mSectionsPagerAdapter.notifyDataSetChanged();
                        changeTitle();
                        loadingMore = false;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("myApp", "Error: " + error.getMessage());
                        loadingMore = false;
                        loadMore = false;
                    }
            });
            AppController.getInstance().addToRequestQueue(req, "json_array_req");
        }
    }
}
