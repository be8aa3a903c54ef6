/*
 * Runs a keyword search from the intent that starts the activity and shows the results in a grid
 * that fetches further pages as it scrolls. The activity owns the result list and the adapter; its
 * nested fragment owns the paging state and the network requests. Each successful request appends
 * to that shared list and notifies the adapter. The adapter reads the list directly to draw each
 * row. Pull-to-refresh clears the list and starts again from the first query. Tapping a row hands
 * the whole list and the tapped position to a detail screen.
 */
package mn.singleton.enkuso.zar.app;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import mn.singleton.enkuso.zar.AppController;
import mn.singleton.enkuso.zar.model.Zar;
import mn.singleton.enkuso.zar.utils.Network;

import org.json.JSONArray;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class SearchableActivity extends ActionBarActivity {

    /**
     * Page size the server is assumed to use. A response shorter than this ends paging, and the
     * scroll test depends on the item count being a multiple of it.
     */
    public static final int PER_PAGE = 20;
    /**
     * Tag passed with each request when it is added to the shared Volley queue.
     */
    public static final String tag_json_arry = "json_array_req";
    /**
     * Shared by the fragment, which fills it, and the adapter, which reads it. It is also sent
     * whole to the detail screen.
     */
    private ArrayList<Zar> zarList = new ArrayList<>();
    private ZarListAdapter adapter;
    /**
     * Set only for a search intent. Every request URL encodes it.
     */
    private String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zar_list);

        Intent intent = getIntent();
        // Only a search intent supplies a query. For any other action the activity is finished and
        // keyword stays null.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            keyword = intent.getStringExtra(SearchManager.QUERY);
        }else{
            finish();
        }
        adapter = new ZarListAdapter(this, R.layout.list_item_zar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // On re-creation the fragment manager restores the existing list fragment, so adding
        // another here would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ZarListFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.zar_list, menu);

        // Associate searchable configuration with the SearchView
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(getString(R.string.searchHint));
        searchView.setQueryRefinementEnabled(true);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // Keeps the search field expanded rather than collapsed to an icon.
        searchView.setIconifiedByDefault(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The SearchView handles its own input, so the click is simply consumed.
        if(id == R.id.action_search) {
            return true;
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists search results, loading more pages while scrolling.
     */
    public static class ZarListFragment extends Fragment implements OnRefreshListener, AbsListView.OnScrollListener {
        private SearchableActivity activity;

        private ProgressBar load;
        private PullToRefreshLayout mPullToRefreshLayout;
        /**
         * Paging state. loading blocks a second request while one is in flight. loadMore stops all
         * further requests. page holds the last page number asked for.
         */
        private boolean refreshing = false;
        private boolean loading = false;
        private boolean loadMore = true;
        private int page = 1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            activity = (SearchableActivity) getActivity();
            View rootView = inflater.inflate(R.layout.fragment_zar_list, container, false);

            // Offline, only the notice is shown. The grid, progress bar, pull-to-refresh and
            // scroll listener are never set up, so nothing is fetched.
            if (!Network.isConnected(getActivity())) {
                rootView.findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
            } else {
                load = (ProgressBar) rootView.findViewById(R.id.loading);

                GridView listView = (GridView)rootView.findViewById(R.id.zarList);
                listView.setAdapter(activity.adapter);

                // Now find the PullToRefreshLayout to setup
                mPullToRefreshLayout = ((PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout));

                // Now setup the PullToRefreshLayout
                ActionBarPullToRefresh.from(getActivity())
                        // Mark All Children as pullable
                        .allChildrenArePullable()
                                // Set the OnRefreshListener
                        .listener(this)
                        // Finally commit the setup to our PullToRefreshLayout
                        .setup(mPullToRefreshLayout);

                // No request is made directly on creation. The first fetch comes from onScroll: an
                // empty grid reports 0 of 0 items, which passes its test and asks for page 1.
                listView.setOnScrollListener(this);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The detail screen receives the full result list, with the tapped
                        // position under "id", plus the search URL and a title.
                        Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.ZARDETAIL");
                        intent.putParcelableArrayListExtra("zar_list", activity.zarList);
                        intent.putExtra("id", position);
                        intent.putExtra("url", "http://www.listings.example/api/search?keyword=" + Uri.encode(activity.keyword));
                        intent.putExtra("title", getString(R.string.app_name));
                        startActivity(intent);

                    }
                });
            }
            return rootView;

        }

        @Override
        public void onRefreshStarted(View view) {
            // The list is cleared and the grid told at once; loadMore is reset, so a refresh also
            // loads again after the last page or an error.
            activity.zarList.clear();
            activity.adapter.notifyDataSetChanged();
            loadMore = true;
            // The refresh URL has no page parameter. Later pages are added from onScroll starting
            // after the count already loaded.
            loadData("http://www.listings.example/api/search?keyword="+Uri.encode(activity.keyword));
        }

        private void loadData(String url) {
            // loadMore gates every fetch. It turns false after a short page or any error, until the
            // next refresh.
            if(loadMore) {
                if(mPullToRefreshLayout!=null){
                    mPullToRefreshLayout.setRefreshing(true);
                }
                loading = true;
                load.setVisibility(View.VISIBLE);
                JsonArrayRequest req = new JsonArrayRequest(url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                Gson gson = new Gson();
                                Zar[] newZars=gson.fromJson(response.toString(), Zar[].class);
                                // A short page means no more results. For example, 7 items ends
                                // paging, while exactly 20 lets the next scroll ask for another
                                // page.
                                if(newZars.length<PER_PAGE){
                                    loadMore=false;
                                }

                                // Results are appended in server order. A refresh empties the list
                                // beforehand, so pages are not mixed across refreshes.
                                Collections.addAll(activity.zarList, newZars);

                                activity.adapter.notifyDataSetChanged();
                                if(mPullToRefreshLayout!=null) {
                                    mPullToRefreshLayout.setRefreshComplete();
                                }
                                loading = false;
                                load.setVisibility(View.GONE);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("myApp", "Error: " + error.getMessage());
                        if(mPullToRefreshLayout!=null) {
                            mPullToRefreshLayout.setRefreshComplete();
                        }
                        loading = false;
                        load.setVisibility(View.GONE);
                        // An error also ends paging until the user pulls to refresh.
                        loadMore = false;
                    }
                });

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(req, tag_json_arry);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // This runs on every scroll callback, so the checks are cheap and ordered to stop
            // early.
            if(loadMore && Network.isConnected(getActivity().getBaseContext()) == true) {
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // This fires only when the last row is on screen, no request is pending, and the
                // count is a whole number of pages. For example, 40 loaded items fully scrolled
                // gives lastInScreen 40, 40 % 20 == 0, and page 40 / 20 + 1 = 3.
                if ((lastInScreen == totalItemCount) && !(loading) && lastInScreen % PER_PAGE == 0) {
                    page = lastInScreen / PER_PAGE + 1;
                    loadData("http://www.listings.example/api/search?keyword=" + Uri.encode(activity.keyword) + "&page=" + String.valueOf(page));
                }
            }
        }
    }

    /**
     * Caches a row's child views so a reused row skips the lookups.
     */
    static class ViewHolder {
        TextView title;
        TextView price;
        TextView createdAt;
        NetworkImageView image;
    }

    /**
     * Although this extends ArrayAdapter, it keeps nothing in the superclass's own list. The
     * count, items and views all come from the activity's zarList, so the fragment's calls to
     * notifyDataSetChanged are what refresh the grid.
     */
    public class ZarListAdapter extends ArrayAdapter<Zar> {
        private int layoutResourceId;
        private Context mContext;
        private ImageLoader imageLoader;

        public ZarListAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            this.mContext = context;
            this.layoutResourceId = layoutResourceId;
            this.imageLoader = AppController.getInstance().getImageLoader();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A null convertView means a new row must be inflated and its holder attached.
            // Otherwise the holder stored in the row's tag is reused.
            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(mContext);
                convertView = vi.inflate(layoutResourceId, parent, false);


                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.price = (TextView) convertView.findViewById(R.id.price);
                viewHolder.createdAt = (TextView) convertView.findViewById(R.id.createdAt);
                viewHolder.image = (NetworkImageView) convertView.findViewById(R.id.image);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }

            Zar currentZar = zarList.get(position);
            viewHolder.title.setText(currentZar.getName());
            viewHolder.price.setText(currentZar.getFriendlyPrice());
            viewHolder.createdAt.setText(currentZar.getTimeAgo());
            // Image paths from the server are relative, so the site root is prefixed. A row whose
            // ad has no image has its image view hidden.
            if(currentZar.getImage()!=null) {
                viewHolder.image.setImageUrl("http://www.listings.example" + currentZar.getImage(), imageLoader);
            } else {
                viewHolder.image.setVisibility(View.GONE);
            }
            // Featured ads get a distinct background. Any failure to find or style the layout is
            // printed and the row is still returned.
            if (currentZar.getIsFeatured()) {
                try {
                    LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.list_layout);
                    layout.setBackgroundResource(R.drawable.list_item_background_featured);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            return convertView;

        }

        @Override
        public int getCount() {
            return zarList.size();
        }

        @Override
        public Zar getItem(int position) {
            return zarList.get(position);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Ids are just positions. hasStableIds is false because a refresh gives each position a
         * different ad.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int pos) {
            // Returning this type tells the AdapterView to keep these rows out of its recycling,
            // so convertView usually arrives as null.
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }
}
