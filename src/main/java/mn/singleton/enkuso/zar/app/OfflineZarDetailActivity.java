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

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import mn.singleton.enkuso.zar.AppController;
import mn.singleton.enkuso.zar.model.ZarDelgerengui;

/**
 * Pages through the ads saved in the "saved_zar" preference, one fragment per ad. The love button
 * toggles the current ad in a copy of that list and writes the copy straight back; the pages keep
 * the ads they opened with.
 */
public class OfflineZarDetailActivity extends ActionBarActivity {
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    private static ImageLoader imageLoader;
    private int currentPage;
    private String title = "";
    private int totalPage;
    private IconButton loveButton;
    private ArrayList<ZarDelgerengui> lovedZarlist = new ArrayList<>();
    private ArrayList<ZarDelgerengui> zarList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zar_detail);

        try {
            // The "id" extra is read as a page index into the saved list, not as an ad id. It
            // defaults to page 0 when absent.
            currentPage = getIntent().getIntExtra("id", 0);
            title = getIntent().getStringExtra("title");
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);

        SharedPreferences myPrefs = this.getSharedPreferences("myPrefs", MODE_PRIVATE);
        String savedZarsJSONString = myPrefs.getString("saved_zar", "");
        Gson gson = new Gson();
        // Gson returns null for the empty string that stands before anything was saved. The pages
        // read zarList, a copy, so the love button's changes to lovedZarlist leave them in place.
        ZarDelgerengui[] zars = gson.fromJson(savedZarsJSONString, ZarDelgerengui[].class);
        if (zars != null) {
            Collections.addAll(lovedZarlist, zars);
        }
        zarList = new ArrayList<>(lovedZarlist);
        totalPage = lovedZarlist.size();
        loveButton = (IconButton)findViewById(R.id.love);

        // Create the adapter that will return a fragment for each saved ad.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ZarOnPageChangeListener());
        // This is set after the listener is attached, so a jump to a non-zero page fires
        // onPageSelected and updates currentPage and the title.
        mViewPager.setCurrentItem(currentPage);

        // ImageLoader is static so the static ZarFragment can reach it. Fragments read it when
        // their views are created, which happens after this assignment.
        imageLoader = AppController.getInstance().getImageLoader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.zar_detail, menu);

        // Associate searchable configuration with the SearchView
        MenuItem searchItem = menu.findItem(R.id.action_search);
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
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_prev) {
            // Stays on page 0 rather than moving to -1.
            if(currentPage>0) {
                mViewPager.setCurrentItem(currentPage - 1);
            }
            return true;
        } else if (id == R.id.action_next) {
            // This compares against the count, not the count minus one. From the last page the
            // request is for index totalPage, which is past the end.
            if(currentPage<totalPage) {
                mViewPager.setCurrentItem(currentPage + 1);
            }
            return true;
        } else if(id == R.id.action_search) {
            return super.onOptionsItemSelected(item);
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onDialButtonClick(View view) {
        // The ad is looked up by the pager position in the pages' list.
        String phoneNumber = zarList.get(currentPage).getPhone();
        if(phoneNumber != null && phoneNumber.length() > 0) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:"+phoneNumber)); //this is the phone number calling
            startActivity(callIntent);
        }
    }

    /**
     * Toggles by id: the first entry with a matching id is removed, and otherwise the ad is
     * appended, so a second click saves a removed ad again. The list is then persisted whether or
     * not anything changed.
     */
    public void onLoveButtonClick(View view) {
        ZarDelgerengui zar = getCurrentZarDelgerengui();
        if(zar != null) {
            boolean isRemoved = false;
            for (int i = 0; i < lovedZarlist.size(); i++) {
                if (lovedZarlist.get(i).getId() == zar.getId()) {
                    lovedZarlist.remove(i);
                    isRemoved = true;
                    break;
                }
            }
            if(!isRemoved) {
                lovedZarlist.add(zar);
            }

            updateLoveButton();
        }

        // commit() writes synchronously on the UI thread and overwrites the whole saved list.
        String savedZarsJSONString=new Gson().toJson(lovedZarlist);
        SharedPreferences mPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("saved_zar", savedZarsJSONString);
        editor.commit();
    }

    public void onShareButtonClick(View view) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT,zarList.get(currentPage).getName());
        // The share text is the ad name plus a public link built from the numeric id, for example
        // id 42 gives ".../p/42".
        sharingIntent.putExtra(Intent.EXTRA_TEXT, zarList.get(currentPage).getName()+" http://www.listings.example/p/"+String.valueOf(zarList.get(currentPage).getId()));
        startActivity(Intent.createChooser(sharingIntent, "Зар түгээх"));
    }

    /**
     * The ad shown on the current page, or null before its page is made.
     */
    private ZarDelgerengui getCurrentZarDelgerengui() {
        ZarFragment fragment = (ZarFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + mViewPager.getCurrentItem());
        return fragment != null ? fragment.getZarDelgerengui() : null;
    }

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
     * Shows a filled heart when the current ad's id is in the saved list, and an outline heart
     * otherwise.
     */
    public void updateLoveButton() {
        ZarDelgerengui zar = getCurrentZarDelgerengui();
        if(zar == null) {
            return;
        }

        if (isLoved(zar.getId())) {
            loveButton.setText("{fa-heart}");
        } else {
            loveButton.setText("{fa-heart-o}");
        }

    }

    private void changeTitle() {
        // Example: with title "Saved" on page index 2 of 5, this shows "Saved (3/5)".
        getSupportActionBar().setTitle(mSectionsPagerAdapter.getPageTitle(currentPage));
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment argument holds the ad id under a "section number" key; setZar keeps the
            // ad itself in the arguments too.
            ZarFragment zarFragment = ZarFragment.newInstance(zarList.get(position).getId());
            zarFragment.setZar(zarList.get(position));
            return zarFragment;
        }

        @Override
        public int getCount() {
            return zarList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return title+" ("+String.valueOf(position+1)+"/"+String.valueOf(getCount())+")";
        }
    }

    public class ZarOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Keeps currentPage in step with the pager, because every button handler indexes with
            // it.
            currentPage = position;
            changeTitle();
            updateLoveButton();

            super.onPageSelected(position);
        }
    }

    /**
     * A fragment that shows the details and images of one saved ad.
     */
    public static class ZarFragment extends Fragment {
        /**
         * The fragment argument holding the ad's id.
         */
        private static final String ARG_ZAR_ID = "section_number";

        private TextView title;
        private TextView createdAt;
        private TextView description;
        private TextView phone;
        private TextView price;
        private ZarDelgerengui zar;
        private LinearLayout imagesLayout;
        private ArrayList<String> images;


        /**
         * Stores the ad's id as the fragment's argument.
         */
        public static ZarFragment newInstance(int zarId) {
            ZarFragment fragment = new ZarFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_ZAR_ID, zarId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_zar_detail, container, false);
            ProgressBar load = (ProgressBar)rootView.findViewById(R.id.loading);
            // The ad data is already in memory, so the spinner used for network loads is hidden at
            // once.
            load.setVisibility(View.GONE);

            title = (TextView) rootView.findViewById(R.id.title);
            createdAt = (TextView) rootView.findViewById(R.id.createdAt);
            description = (TextView) rootView.findViewById(R.id.description);
            phone = (TextView) rootView.findViewById(R.id.phone);
            price = (TextView) rootView.findViewById(R.id.price);
            imagesLayout = (LinearLayout)rootView.findViewById(R.id.imageLayout);

            // A fragment that the system re-creates, as on rotation, takes its ad from the arguments.
            if (zar == null) {
                zar = new Gson().fromJson(getArguments().getString("zar"), ZarDelgerengui.class);
            }
            displayData();

            return rootView;
        }

        public void setZar(ZarDelgerengui zar) {
            this.zar = zar;
            getArguments().putString("zar", new Gson().toJson(zar));
        }

        private void displayData() {
            if(zar != null) {
                title.setText(zar.getName());
                createdAt.setText(zar.getCreatedAt());
                description.setText(zar.getDescription());

                phone.setText(zar.getPhone());
                price.setText(zar.getFriendlyPrice());

                String[] images = zar.getImages();
                // Keeps a copy of the image paths so a click can send the full list to the image
                // viewer.
                this.images = new ArrayList<String>(Arrays.asList(images));
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int position = 0;
                for(String image : images) {
                    NetworkImageView imgView = new NetworkImageView(getActivity());
                    imgView.setLayoutParams(layoutParams);
                    imgView.setPadding(0, 0, 0, 4);

                    // Image paths are relative to the site host and are joined onto it here.
                    imgView.setImageUrl("http://www.listings.example"+image, imageLoader);

                    imagesLayout.addView(imgView);
                    // Each view remembers its index, so the viewer can open at the tapped image.
                    imgView.setOnClickListener(new OnImageClickListener(position));
                    position++;
                }

                ((OfflineZarDetailActivity)getActivity()).updateLoveButton();
            }
        }

        public ZarDelgerengui getZarDelgerengui() {
            if(zar != null) {
                return zar;
            }else{
                return null;
            }
        }

        private class OnImageClickListener implements View.OnClickListener {
            private final int position;
            public OnImageClickListener(int position){
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // Opens the image viewer through an implicit action string. The viewer must
                // declare this action.
                Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.ZARIMAGES");
                intent.putStringArrayListExtra("images", images);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        }
    }
}
