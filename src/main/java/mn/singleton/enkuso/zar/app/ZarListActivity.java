/*
 * Shows one category's listings in a grid and loads them page by page from a JSON API. The
 * activity owns the shared listing list, the category id and the title. Its inner adapter reads
 * that list directly, while the fragment fills it and tells the adapter to redraw. Scrolling to
 * the end of a full page requests the next page, and pull-to-refresh empties the list and starts
 * again from the first URL. Flags on the fragment stop a second request from starting while one is
 * running or after the last page has arrived. Tapping a tile hands the whole loaded list and the
 * tapped position to a detail screen.
 */
package mn.singleton.enkuso.zar.app;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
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

public class ZarListActivity extends ActionBarActivity {
    /**
     * Page size the server is expected to return. A reply shorter than this marks the last page,
     * and onScroll only asks for another page when the item count is a multiple of it.
     */
    public static final int PER_PAGE = 20;
    public static final int MAX_PAGE = 20;
    /**
     * Tag under which list requests are added to the shared request queue.
     */
    public static final String tag_json_arry = "json_array_req";
    private ZarListAdapter adapter;
    private String categoryId;
    /**
     * Backing data for the adapter. The fragment's responses append to it and a refresh clears it.
     * The adapter keeps no list of its own.
     */
    private ArrayList<Zar> zarList = new ArrayList<Zar>();
    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not passed on, so the framework restores no earlier fragment and the
        // one added at the end of this method is the only one in the container.
        super.onCreate(null);

        setContentView(R.layout.activity_zar_list);

        // Created before the fragment because the fragment's view takes this adapter from the
        // activity.
        adapter = new ZarListAdapter(this, R.layout.list_item_zar);

        // If reading the extras throws, the category falls back to "1" and the title keeps its
        // empty default.
        try {
            categoryId = getIntent().getStringExtra("category_id");
            title = getIntent().getStringExtra("title");
        } catch (Exception e) {
            e.printStackTrace();
            categoryId = "1";
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().beginTransaction().add(R.id.container, new ZarListFragment()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zar_list, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setSubmitButtonEnabled(true);

        searchView.setQueryHint(getString(R.string.searchHint));
        searchView.setQueryRefinementEnabled(true);

        // The search widget sends submitted queries to whatever searchable activity is configured
        // for this component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // Handled by the SearchView itself
        } else if (id == android.R.id.home) {
            finish();
        } else {
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Holds a row's child views so a recycled row does not look them up again.
     */
    static class ViewHolder {
        TextView title;
        TextView price;
        TextView createdAt;
        NetworkImageView image;
    }

    public class ZarListAdapter extends ArrayAdapter<Zar> {
        private ImageLoader imageLoader;
        private Context mContext;
        private int layoutResourceId;

        /**
         * The superclass gets no list, so its own storage stays empty. getCount, getItem and
         * getView are overridden to read the activity's list instead.
         */
        public ZarListAdapter(Context context, int resource) {
            super(context, resource);

            mContext = context;
            layoutResourceId = resource;

            imageLoader = AppController.getInstance().getImageLoader();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(mContext);
                convertView = vi.inflate(layoutResourceId, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.price = (TextView) convertView.findViewById(R.id.price);
                viewHolder.createdAt = (TextView) convertView.findViewById(R.id.createdAt);
                viewHolder.image = (NetworkImageView) convertView.findViewById(R.id.image);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Reads the outer activity's list, which is why the fragment must call
            // notifyDataSetChanged after changing it.
            Zar zar = zarList.get(position);

            viewHolder.title.setText(zar.getName());
            viewHolder.price.setText(zar.getFriendlyPrice());
            viewHolder.createdAt.setText(zar.getTimeAgo());

            // Image paths are relative, so they are joined to the site's base address and fetched
            // through the shared loader.
            if (zar.getImage() != null) {
                viewHolder.image.setImageUrl("http://www.listings.example" + zar.getImage(), imageLoader);
            } else {
                viewHolder.image.setVisibility(View.GONE);
            }

            // Featured listings get a different background. The lookup is wrapped so that a layout
            // without that container only logs the error.
            if (zar.getIsFeatured()) {
                try {
                    LinearLayout list_item = (LinearLayout)convertView.findViewById(R.id.list_layout);
                    list_item.setBackgroundResource(R.drawable.list_item_background_featured);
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
        public long getItemId(int position) {
            // Ids are just positions, which matches hasStableIds returning false, since positions
            // shift when the list is cleared.
            return position;
        }

        // this is used so you know the types of Views that you are using. If you are going to use multiple layout files
        // as your views and recycle them, this will tell to recycle the type you tell it to recycle.
        @Override
        public int getItemViewType(int pos) {
            // IGNORE_ITEM_VIEW_TYPE makes AbsListView skip recycling the returned view.
            return IGNORE_ITEM_VIEW_TYPE;
        }

        // this will tell how much viewTypes exists
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }

    /**
     * Hosts the grid, runs the network requests and tracks paging state. loading blocks
     * overlapping requests, loadMore turns false once a short page or an error arrives, and page
     * records the last page number requested.
     */
    public static class ZarListFragment extends Fragment implements OnRefreshListener, AbsListView.OnScrollListener {
        private ZarListActivity activity;
        private PullToRefreshLayout mPullToRefreshLayout;
        private boolean refreshing = false;
        private boolean loading = false;
        private boolean loadMore = true;
        private ProgressBar load;
        private int page = 1;

        public ZarListFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Kept so the callbacks can reach the activity's list, adapter, category and title.
            activity = (ZarListActivity) getActivity();
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_zar_list, container, false);

            // With no connection only the notice is shown. The grid gets no adapter or listeners,
            // and load and mPullToRefreshLayout stay null, so no request is started from this
            // view.
            if(!Network.isConnected(getActivity())) {
                rootView.findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
            } else {
                load = (ProgressBar)rootView.findViewById(R.id.loading);
                GridView gridView = (GridView) rootView.findViewById(R.id.zarList);
                gridView.setAdapter(activity.adapter);

                mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);

                ActionBarPullToRefresh.from(getActivity())
                    .allChildrenArePullable()
                    .listener(this)
                    .setup(mPullToRefreshLayout);

                // No explicit first load is made. When the empty grid is laid out, onScroll sees
                // zero of zero items and asks for page 1.
                gridView.setOnScrollListener(this);

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // The detail screen receives the whole loaded list, the tapped index under
                        // "id", and the category URL without a page number.
                        Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.ZARDETAIL");
                        intent.putParcelableArrayListExtra("zar_list", activity.zarList);
                        intent.putExtra("id", position);
                        intent.putExtra("url", "http://www.listings.example/api/productList?category_id=" + activity.categoryId);
                        intent.putExtra("title", activity.title);
                        startActivity(intent);
                    }
                });
            }

            return rootView;
        }

        @Override
        public void onRefreshStarted(View view) {
            // Cleared before the request returns, and the grid is told at once, so it lays out no
            // stale rows.
            activity.zarList.clear();
            activity.adapter.notifyDataSetChanged();
            // Reset so that loadData is not skipped after an earlier short page or error turned
            // paging off.
            loadMore = true;
            loadData("http://www.listings.example/api/productList?category_id=" + activity.categoryId);
        }

        /**
         * Does nothing once loadMore is false. Otherwise it marks a request as running, shows both
         * progress indicators and queues a JSON array request. Its callbacks either append the
         * results or stop paging.
         */
        private void loadData(String requestUrl) {
            if (loadMore) {
                if (mPullToRefreshLayout != null) {
                    mPullToRefreshLayout.setRefreshing(true);
                }

                // Set before queuing so that onScroll does not start a second request for the same
                // page while this one is pending.
                loading = true;

                // load is only assigned when the grid was built, and that is the only path whose
                // listeners reach this method.
                load.setVisibility(View.VISIBLE);
                JsonArrayRequest req = new JsonArrayRequest(requestUrl,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            Gson gson = new Gson();
                            Zar[] zars = gson.fromJson(response.toString(), Zar[].class);

                            // A page shorter than PER_PAGE is the last one. With 20 per page, a
                            // reply of 7 items turns paging off.
                            if (zars.length < PER_PAGE)
                                loadMore = false;

                            // Results are appended, not replaced, so pages build up in order. A
                            // refresh clears the list before its first page arrives.
                            Collections.addAll(activity.zarList, zars);

                            activity.adapter.notifyDataSetChanged();

                            if (mPullToRefreshLayout != null)
                                mPullToRefreshLayout.setRefreshComplete();

                            loading = false;

                            load.setVisibility(View.GONE);
                        }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("myApp", "Error: " + error.getMessage());

                        if (mPullToRefreshLayout != null)
                            mPullToRefreshLayout.setRefreshComplete();

                        loading = false;

                        load.setVisibility(View.GONE);

                        // An error stops paging until a pull-to-refresh sets loadMore back to
                        // true.
                        loadMore = false;
                    }
                });

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(req, tag_json_arry);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {}

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The connection is checked on each scroll call so that no request is queued while
            // offline.
            if (loadMore && Network.isConnected(getActivity().getBaseContext())) {
                // After this line, firstVisibleItem holds the number of items up to and including
                // the last visible one.
                firstVisibleItem += visibleItemCount;

                // Fires only when the last item is visible, no request is running and the list
                // holds a whole number of pages. For example, 40 items with items 32 to 39 on
                // screen gives 32 + 8 = 40, and 40 % 20 == 0, so page = 40 / 20 + 1 = 3. With 35
                // items the modulo check fails and nothing loads.
                if ((firstVisibleItem == totalItemCount) && !loading && (firstVisibleItem % PER_PAGE == 0)) {
                    page = (firstVisibleItem / PER_PAGE) + 1;
                    loadData("http://www.listings.example/api/productList?category_id=" + activity.categoryId + "&page=" + String.valueOf(page));
                }
            }
        }
    }
}
