/*
 * Lists the subcategories of one parent category fetched from the listings API, and lets the user
 * drill further down or open a category's listings. The parent id arrives as the category_id
 * intent extra and is sent as the request's parent_id parameter. The fragment binds a grid to the
 * activity's adapter, wires up pull-to-refresh, and starts the first load itself when categoryList
 * is empty. Each refresh clears the list and queues a Volley request; on response it appends the
 * parsed Angilal array and notifies the adapter. With no network the fragment only shows a notice
 * and sets up nothing else.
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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mn.singleton.enkuso.zar.AppController;
import mn.singleton.enkuso.zar.model.Angilal;
import mn.singleton.enkuso.zar.utils.Network;

import org.json.JSONArray;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class CategoryListActivity extends ActionBarActivity {

    /**
     * Assigned before the fragment is added because the fragment binds it in onCreateView.
     */
    private CategoryListAdapter adapter;
    /**
     * Shared by the adapter, the click handlers and the Volley callbacks; the grid's click
     * position indexes into it.
     */
    private List<Angilal> categoryList = new ArrayList<Angilal>();
    /**
     * Sent unchanged as the parent_id query value on every refresh of this screen.
     */
    private String parentId;
    /**
     * Tag attached to every category request this activity queues.
     */
    String tag_json_arry = "json_array_req";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_category_list);
        adapter = new CategoryListAdapter(this, R.layout.list_item_category);
        try {
            parentId = getIntent().getStringExtra("category_id");
        } catch (Exception e) {
            e.printStackTrace();
            // The empty fallback applies only when reading the intent throws.
            parentId = "";
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, new CategoryListFragment())
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.category_list, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(getString(R.string.searchHint));
        searchView.setQueryRefinementEnabled(true);

        // Links the search view to the searchable configuration declared for this activity, so
        // submitted queries go through SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search item is handled by its own SearchView, and Up simply finishes this screen.
        if (id == R.id.action_search) {
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Owns the grid and the pull gesture, and implements OnRefreshListener so that a pull and the
     * first automatic load both go through onRefreshStarted.
     */
    public static class CategoryListFragment extends Fragment implements OnRefreshListener{
        private CategoryListActivity activity;
        private PullToRefreshLayout mPullToRefreshLayout;

        public CategoryListFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            activity = (CategoryListActivity) getActivity();
            View rootView = inflater.inflate(R.layout.fragment_category_list, container, false);
            // Without a connection only the notice is shown; the grid gets no adapter and no
            // refresh setup, so nothing is requested until the fragment view is created again.
            if (!Network.isConnected(getActivity())) {
                rootView.findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
            } else {
                GridView gridView = (GridView) rootView.findViewById(R.id.categoryList);
                gridView.setAdapter(activity.adapter);

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.ZARLIST");
                        // Sends the clicked category's id as a string to the listing screen, with
                        // the same extras the leaf-row arrow sends.
                        intent.putExtra("category_id", String.valueOf(activity.categoryList.get(position).getId()));
                        intent.putExtra("title", getString(R.string.app_name));
                        startActivity(intent);
                    }
                });
                mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
                // allChildrenArePullable lets a pull that starts anywhere in the layout trigger
                // onRefreshStarted on this fragment.
                ActionBarPullToRefresh.from(getActivity())
                        .allChildrenArePullable()
                        .listener(this)
                        .setup(mPullToRefreshLayout);

                // On first creation no pull has happened, so the indicator is switched on by hand
                // and the load is started directly; a view recreated over an already filled list
                // skips the request.
                if (activity.categoryList.size() <= 0) {
                    mPullToRefreshLayout.setRefreshing(true);
                    onRefreshStarted(null);
                }
            }
            return rootView;
        }

        @Override
        public void onRefreshStarted(View view) {
            // Cleared before the request, and the grid is told at once, so it lays out no stale rows.
            activity.categoryList.clear();
            activity.adapter.notifyDataSetChanged();
            loadData("http://www.listings.example/api/categories?parent_id=" + activity.parentId);
        }

        private void loadData(String url) {
            JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    Gson g = new Gson();
                    // Volley delivers this on the main thread, so the list and adapter are changed
                    // directly; the rows are appended, relying on onRefreshStarted having already
                    // cleared the list.
                    Angilal[] angilals = g.fromJson(response.toString(), Angilal[].class);
                    Collections.addAll(activity.categoryList, angilals);
                    activity.adapter.notifyDataSetChanged();
                    if (mPullToRefreshLayout != null) {
                        // Stops the indicator that either the pull or onCreateView started.
                        mPullToRefreshLayout.setRefreshComplete();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("myApp", "Error: " + error.getMessage());
                    if (mPullToRefreshLayout != null) {
                        mPullToRefreshLayout.setRefreshComplete();
                    }
                    // On failure the list stays empty after the earlier clear, and the user sees a
                    // short server-error toast.
                    Toast.makeText(activity, R.string.server, Toast.LENGTH_SHORT).show();
                }
            });
            // Queued on the app-wide request queue under the activity's tag.
            AppController.getInstance().addToRequestQueue(req, activity.tag_json_arry);
        }
    }


    /**
     * A non-static inner class so that it reads the enclosing activity's categoryList; it is built
     * without a list, so the count and item lookups are overridden to use categoryList.
     */
    public class CategoryListAdapter extends ArrayAdapter<Angilal> {
        private Context mContext;
        private int layoutResourceId;

        public CategoryListAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            mContext = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryListViewHolder viewHolder;
            // First use inflates the row and caches its three child views in a holder tag; a
            // reused convertView takes the holder back from its tag.
            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(mContext);
                convertView = vi.inflate(layoutResourceId, parent, false);
                viewHolder = new CategoryListViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.zarCount = (TextView) convertView.findViewById(R.id.zar_count);
                viewHolder.expand = (ImageView) convertView.findViewById(R.id.expand);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CategoryListViewHolder) convertView.getTag();
            }
            final Angilal angilal = categoryList.get(position);
            viewHolder.title.setText(angilal.getName());
            viewHolder.zarCount.setText(String.valueOf(angilal.getZarCount()));

            // A category with children keeps the expand icon, which opens another category-list
            // screen with this category's id as the new parent; a leaf gets the go icon with a
            // listing-screen target, and the icon is then made invisible.
            if (angilal.getChildCount() > 0) {
                viewHolder.expand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.CATEGORYLIST");
                        intent.putExtra("category_id", String.valueOf(angilal.getId()));
                        startActivity(intent);
                    }
                });
            } else {
                viewHolder.expand.setImageResource(R.drawable.ic_action_go);
                viewHolder.expand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.ZARLIST");
                        intent.putExtra("category_id", String.valueOf(angilal.getId()));
                        intent.putExtra("title", getString(R.string.app_name));
                        startActivity(intent);
                    }
                });
                viewHolder.expand.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return categoryList.size();
        }

        @Override
        public Angilal getItem(int position) {
            return categoryList.get(position);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so ids are reported as unstable.
            return position;
        }

        @Override
        public int getItemViewType(final int pos) {
            return Adapter.IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    private static class CategoryListViewHolder {
        TextView title;
        TextView zarCount;
        ImageView expand;
    }
}
