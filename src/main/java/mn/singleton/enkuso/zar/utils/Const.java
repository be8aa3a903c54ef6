/*
 * Holds the service base address and the endpoint prefixes built from it. Prefixes ending in a
 * query parameter expect the caller to append an id, category, keyword or parent id.
 */
package mn.singleton.enkuso.zar.utils;

public class Const {

    public static final String MAIN_URL = "http://www.classifieds.example";
    /**
     * This is the public web page path for a listing, separate from the JSON detail endpoint
     * below.
     */
    public static final String WEB_ZAR_DETAIL = MAIN_URL + "/p/";
    public static final String ZAR_DETAIL = MAIN_URL + "/api/productDetail?id=";
    public static final String ZAR_LIST_URL = MAIN_URL + "/api/productList?category_id=";
    public static final String SEARCH_URL = MAIN_URL + "/api/search?keyword=";
    public static final String CATEGORY_LIST_URL = MAIN_URL + "/api/categories?parent_id=";
    public static final String UPLOADIMAGE = MAIN_URL + "/api/uploadImage";
    public static final String ZAR_ADD = MAIN_URL + "/api/submitAd";
    public static final String ZAR_DELETE = MAIN_URL + "/api/delete?id=";

}
