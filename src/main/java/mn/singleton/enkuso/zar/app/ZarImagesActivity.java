/*
 * A full-screen image viewer. onCreate reads the list of image paths and a start index from the
 * intent, and a ViewPager shows one NetworkImageView per path. Each view loads its image through
 * the application's shared ImageLoader, with Const.MAIN_URL put in front of the path. The adapter
 * reads the images field, so that field is filled before the adapter is attached. The Up button
 * only finishes the screen.
 */
package mn.singleton.enkuso.zar.app;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import mn.singleton.enkuso.zar.AppController;
import mn.singleton.enkuso.zar.utils.Const;

/**
 * Shows the "images" extra (paths relative to the site) one per page, starting at "position".
 */
public class ZarImagesActivity extends ActionBarActivity {

    private ArrayList<String> images;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zar_images);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The intent must carry this extra, because getCount calls size() on the list.
        images = getIntent().getStringArrayListExtra("images");
        imageLoader = AppController.getInstance().getImageLoader();

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagesPagerAdapter());
        // Without a position the pager starts at 0; ViewPager clamps an index past the end to the
        // last page.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class ImagesPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new view is made for each page, and destroyItem removes it when the pager drops
            // that page, so only pages near the current one stay in the container.
            NetworkImageView image = new NetworkImageView(ZarImagesActivity.this);
            // The path is appended as it is, with no separator added: "/images/green.png" becomes
            // Const.MAIN_URL followed by that path.
            image.setImageUrl(Const.MAIN_URL + images.get(position), imageLoader);
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
