/*
 * Shows the listings saved in the app's private preferences as a grid, and opens a detail screen
 * for the one the user taps. The saved JSON array is parsed with Gson into zarList in onCreate,
 * and again in every onResume, so changes made while another screen was in front appear on return.
 * The fragment binds its grid to the activity's adapter. That adapter reads rows straight from
 * zarList rather than from ArrayAdapter's own storage, so a refresh only needs the list refilled
 * and notifyDataSetChanged called.
 */
package mn.singleton.enkuso.zar.app;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import mn.singleton.enkuso.zar.AppController;
import mn.singleton.enkuso.zar.model.Zar;
import mn.singleton.enkuso.zar.model.ZarDelgerengui;

public class AddedZarListActivity extends ActionBarActivity {
    /**
     * Created in onCreate before the fragment is added, because the fragment's onCreateView reads
     * it to bind the grid.
     */
    private ZarListAdapter adapter;
    /**
     * Backing list shared by the adapter and the item-click handler; a row's grid position is also
     * its index in the stored array, which is added in stored order.
     */
    private ArrayList<Zar> zarList = new ArrayList<Zar>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_zar_list);
        adapter = new ZarListAdapter(this, R.layout.list_item_zar);

        SharedPreferences preferences = getSharedPreferences("zarmn_added_zar", Context.MODE_PRIVATE);
        String savedZarsJSONString = preferences.getString("added_zar", "");
        Gson g = new Gson();
        // Each stored entry is deserialized as ZarDelgerengui and kept as a Zar, which the
        // compiler accepts only because ZarDelgerengui is a Zar subtype; when parsing yields no
        // array, the null check leaves zarList empty and the grid shows no rows.
        ZarDelgerengui[] zars = g.fromJson(savedZarsJSONString, ZarDelgerengui[].class);
        if (zars != null) {
            Collections.addAll(zarList, zars);
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, new ZarListFragment())
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so that reloading does not append a second copy of the entries already
        // loaded in onCreate.
        zarList.clear();
        SharedPreferences preferences = getSharedPreferences("zarmn_added_zar", Context.MODE_PRIVATE);
        String savedZarsJSONString = preferences.getString("added_zar", "");
        Gson g = new Gson();
        ZarDelgerengui[] zars = g.fromJson(savedZarsJSONString, ZarDelgerengui[].class);
        if (zars != null) {
            Collections.addAll(zarList, zars);
        }

        if (adapter != null) {
            // Notifying makes the grid query getCount and getView again, and both read the
            // refreshed zarList.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zar_list, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(getString(R.string.searchHint));
        searchView.setQueryRefinementEnabled(true);
        // Ties the search view to the searchable configuration declared for this activity's
        // component, so submitted queries are dispatched through SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search item is consumed here because its SearchView action view handles input
        // itself; the Up arrow just finishes this screen instead of navigating to a declared
        // parent.
        if (id == R.id.action_search) {
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class ZarListFragment extends Fragment {
        private AddedZarListActivity activity;

        public ZarListFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The cast assumes the fragment is hosted by AddedZarListActivity; it gives the
            // fragment access to the outer adapter.
            activity = (AddedZarListActivity) getActivity();
            View rootView = inflater.inflate(R.layout.fragment_zar_list, container, false);
            GridView gridView = (GridView) rootView.findViewById(R.id.zarList);
            gridView.setAdapter(activity.adapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.ZARDETAILADDED");
                    // Passes the grid position rather than a listing id, so the receiving screen
                    // has to index the same saved array in the same order.
                    intent.putExtra("id", position);
                    intent.putExtra("title", getString(R.string.app_name));
                    startActivity(intent);
                }
            });
            return rootView;
        }
    }

    /**
     * A non-static inner class so that getView and getCount can read the enclosing activity's
     * zarList directly; the super constructor gets no list, so the count and item lookups are
     * overridden to use zarList.
     */
    public class ZarListAdapter extends ArrayAdapter<Zar> {
        private Context mContext;
        private int layoutResourceId;
        private ImageLoader imageLoader;

        public ZarListAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            mContext = context;
            this.layoutResourceId = layoutResourceId;
            imageLoader = AppController.getInstance().getImageLoader();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // On first use the child views are looked up once and cached in a ViewHolder set as
            // the view's tag; a reused convertView gets its holder back from the tag instead of
            // repeating findViewById.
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

            Zar zar = zarList.get(position);
            viewHolder.title.setText(zar.getName());
            viewHolder.price.setText(zar.getFriendlyPrice());
            viewHolder.createdAt.setText(zar.getCreatedAt());
            if (zar.getImage() != null) {
                // a recycled row may have had its image hidden
                viewHolder.image.setVisibility(View.VISIBLE);
                // The stored image path is appended to the fixed site prefix and loaded through
                // the shared Volley ImageLoader taken from AppController.
                viewHolder.image.setImageUrl("http://www.listings.example" + zar.getImage(), imageLoader);
            } else {
                viewHolder.image.setVisibility(View.GONE);
            }
            // Only featured listings get the highlighted background; if the layout lookup or cast
            // throws, the stack trace is printed and the row is still returned.
            if (zar.getIsFeatured()) {
                try {
                    LinearLayout listLayout = (LinearLayout) convertView.findViewById(R.id.list_layout);
                    listLayout.setBackgroundResource(R.drawable.list_item_background_featured);
                } catch (Exception e) {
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

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, which is why hasStableIds reports false.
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

    static class ViewHolder {
        TextView title;
        TextView createdAt;
        TextView price;
        NetworkImageView image;
    }

    public static final int PER_PAGE = 20;
    public static final String tag_json_arry = "json_array_req";
}
