/*
 * Keeps the networking objects that every screen shares for the life of the process. onCreate
 * stores the application object in a static field so any code can reach it through getInstance.
 * The request queue and the image loader are made on first use and then reused, and image requests
 * go through the same queue as every other request. cancelPendingRequests matches only the tag
 * that addToRequestQueue set on a request.
 */
package mn.singleton.enkuso.zar;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application: one Volley request queue for every screen, and one image loader over it with an
 * in-memory bitmap cache.
 */
public class AppController extends Application {

    /**
     * Set in onCreate, so getInstance returns null if it is called before the application is
     * created.
     */
    private static AppController mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // sizeOf is not overridden, so LruCache counts entries rather than bytes: it holds at
            // most 32 bitmaps of any size, and the 33rd put evicts the least recently used one.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    /**
     * The tag is what lets cancelPendingRequests drop the request later; getRequestQueue creates
     * the queue here if it does not exist yet.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // A null queue means no request was ever added, so there is nothing to cancel and the
        // queue is not built just to cancel.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
