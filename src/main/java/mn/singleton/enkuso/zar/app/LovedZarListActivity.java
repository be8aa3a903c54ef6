/*
 * Shows the ads the user saved for offline use as a grid. onCreate decodes the JSON array stored
 * under "saved_zar" in the "myPrefs" preferences into zarList, then adds ZarListFragment, whose
 * grid uses the activity's adapter. The adapter ignores its own ArrayAdapter storage and reads
 * zarList directly for its count, items and rows, so the list is filled before the fragment is
 * added. Tapping a cell opens the offline detail screen with that cell's position, and the action
 * bar offers a search field and an up button that closes the screen.
 */
package mn.singleton.enkuso.zar.app;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class LovedZarListActivity extends ActionBarActivity {

    public static final String tag_json_arry = "json_array_req";
    private ZarListAdapter adapter;
    /**
     * Holds the decoded saved ads; the adapter and the fragment reach it through the outer
     * instance, so it is the only source of rows.
     */
    private ArrayList<Zar> zarList = new ArrayList<Zar>();
    public static final int PER_PAGE = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state is not passed to the superclass, so the framework restores no fragments
        // after recreation and the fragment added below is the only one in the container.
        super.onCreate(null);
        setContentView(R.layout.activity_zar_list);
        // Created with no backing items; getCount and getItem are overridden to read zarList, so
        // nothing is ever added to the adapter itself.
        adapter = new ZarListAdapter(this, R.layout.list_item_zar);
        SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // An absent key yields an empty string, for which Gson returns null rather than an array,
        // hence the null check below.
        String savedZarsJSONString = settings.getString("saved_zar", "");
        Gson gson = new Gson();
        // Each stored element is decoded as a ZarDelgerengui and kept in the list of Zar, so the
        // stored JSON has to match that type's fields.
        ZarDelgerengui[] zars = gson.fromJson(savedZarsJSONString, ZarDelgerengui[].class);
        if (zars != null) {
            Collections.addAll(zarList, zars);
        }
        ActionBar actionBar = getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Fragment fragment = new ZarListFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(R.id.container, fragment);
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.zar_list, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        // The search field is the item's action view; pointing it at this activity's searchable
        // info lets submitted queries go through the system search flow.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(getString(R.string.searchHint));
        searchView.setQueryRefinementEnabled(true);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            return true;
        } else if(id == android.R.id.home){
            // Up in the action bar simply closes this screen.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, as the support library requires of fragments; it reads the adapter of the activity
     * it is attached to.
     */
    public static class ZarListFragment extends Fragment {
        private LovedZarListActivity activity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Assumes the host is LovedZarListActivity; any other host throws ClassCastException
            // here.
            activity = (LovedZarListActivity) getActivity();
            View rootView = inflater.inflate(R.layout.fragment_zar_list, container, false);

            final GridView gridView = (GridView)rootView.findViewById(R.id.zarList);
            gridView.setAdapter(activity.adapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.ZARDETAILOFFLINE");
                    // The grid position, an index into zarList, is sent as "id" rather than any
                    // field of the ad.
                    intent.putExtra("id", position);
                    intent.putExtra("title", getString(R.string.app_name));

                    startActivity(intent);
                }
            });

            return rootView;
        }
    }

    public class ZarListAdapter extends ArrayAdapter<Zar> {
        private Context mContext;
        private int layoutResourceId;
        private ImageLoader imageLoader;

        public ZarListAdapter(Context context, int resource) {
            super(context, resource);

            mContext = context;
            layoutResourceId = resource;

            imageLoader = AppController.getInstance().getImageLoader();

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            if (view == null) {
                LayoutInflater vi = LayoutInflater.from(mContext);
                view = vi.inflate(layoutResourceId, parent, false);

                holder = new ViewHolder();

                holder.title = (TextView) view.findViewById(R.id.title);
                holder.price = (TextView) view.findViewById(R.id.price);
                holder.createdAt = (TextView) view.findViewById(R.id.createdAt);
                holder.image = (NetworkImageView) view.findViewById(R.id.image);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }


            Zar zar = zarList.get(position);

            holder.title.setText(zar.getName());

            holder.price.setText(zar.getFriendlyPrice());

            holder.createdAt.setText(zar.getCreatedAt());

            if(zar.getImage() != null) {
                holder.image.setVisibility(View.VISIBLE);
                // Image paths are relative and get the site host prefixed; the shared Volley
                // loader from AppController fetches them.
                holder.image.setImageUrl("http://www.zar.mn" + zar.getImage(), imageLoader);
            } else {
                // GONE rather than INVISIBLE lets rows without an image collapse the space.
                holder.image.setVisibility(View.GONE);
            }

            if(zar.getIsFeatured()) {
                // A failure while styling a featured row is printed and skipped, so the row is
                // still returned.
                try {
                    LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.list_layout);
                    linearLayout.setBackgroundResource(R.drawable.list_item_background_featured);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }


            return view;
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
            // Ids are just positions, which is why hasStableIds reports false.
            return position;
        }

        @Override
        public int getItemViewType(int pos) {
            // Tells the AdapterView not to hand these rows back for reuse, so convertView is
            // normally null and each row is inflated fresh.
            return IGNORE_ITEM_VIEW_TYPE;
        }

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
     * Keeps a row's child views on its tag so a reused row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView title;
        TextView price;
        TextView createdAt;
        NetworkImageView image;
    }
}
