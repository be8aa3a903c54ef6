/*
 * Tests the three ways to search: the main screen's field, the action bar `SearchView` on a
 * category list, and a pull-to-refresh on the results. A Robolectric shadow of `SearchManager`
 * builds the searchable configuration from the app's manifest and XML, so the `SearchView` can
 * send its query as an `ACTION_SEARCH` intent. `results()` waits until the result grid holds an
 * expected count. The paging test uses it to see a second page arrive after scrolling.
 */
package mn.singleton.enkuso.zar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.lang.reflect.Constructor;

import mn.singleton.enkuso.zar.app.R;
import mn.singleton.enkuso.zar.app.SearchableActivity;
import mn.singleton.enkuso.zar.model.Zar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

@Config(shadows = SearchTest.SystemSearchService.class)
public class SearchTest extends AppTestBase {

    /**
     * The host's part that Robolectric leaves out: the system search service answers with the
     * searchable activity and configuration that the app's manifest names.
     */
    @Implements(SearchManager.class)
    public static class SystemSearchService {
        /**
         * Reads the app's `android.app.default_searchable` meta-data and resolves a leading "."
         * against the package. For example, ".Foo" becomes the package name plus ".Foo". It then
         * parses that activity's `android.app.searchable` XML and builds a `SearchableInfo`
         * through its non-public constructor.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName caller) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            PackageManager manager = context.getPackageManager();
            // This assumes the manifest declares the meta-data. Without it, `metaData` or the name
            // is null and the call throws.
            String name = manager.getApplicationInfo(caller.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("android.app.default_searchable");
            ComponentName searchable = new ComponentName(caller.getPackageName(),
                    name.startsWith(".") ? caller.getPackageName() + name : name);
            ActivityInfo info = manager.getActivityInfo(searchable, PackageManager.GET_META_DATA);
            XmlResourceParser xml = context.getResources().getXml(info.metaData.getInt("android.app.searchable"));
            // Advances the parser to the first start tag, so the attribute set reads the root
            // element's attributes.
            while (xml.next() != XmlPullParser.START_TAG) {
                // to <searchable>
            }
            Constructor<SearchableInfo> constructor = SearchableInfo.class.getDeclaredConstructor(
                    Context.class, AttributeSet.class, ComponentName.class);
            // The constructor is not public, so reflection has to make it accessible first.
            constructor.setAccessible(true);
            return constructor.newInstance(context, Xml.asAttributeSet(xml), searchable);
        }
    }

    /**
     * First asserts the screen is the search activity, then waits until the grid's adapter holds
     * `count` items, and returns the adapter for item checks.
     */
    static ListAdapter results(Activity search, int count) {
        assertTrue(search instanceof SearchableActivity);
        final ListAdapter adapter = ((GridView) search.findViewById(R.id.zarList)).getAdapter();
        waitFor(() -> adapter.getCount() == count);
        return adapter;
    }

    @Test
    public void mainScreenSearchNeedsAWordThenListsMatchesPaged() {
        Activity main = launch();
        EditText field = (EditText) main.findViewById(R.id.search_query);
        // The search button is taken as the second child of the field's parent, so this depends on
        // the layout's child order.
        View searchButton = ((ViewGroup) field.getParent()).getChildAt(1);
        searchButton.performClick();
        // An empty query only shows a toast and starts nothing.
        assertEquals("Хайх үгээ оруулна уу!", ShadowToast.getTextOfLatestToast());

        field.setText("TOYOTA");
        searchButton.performClick();
        Activity search = follow(main);
        // The first page shows 20 results. Selecting the last one (position 19) loads the next
        // page, and 25 in total means 5 more arrived.
        ListAdapter adapter = results(search, 20);
        ((GridView) search.findViewById(R.id.zarList)).setSelection(19);
        waitFor(() -> adapter.getCount() == 25);
    }

    @Test
    public void actionBarSearchViewStartsTheSearch() {
        // The category list is opened by its intent action, with the category id passed as a
        // string.
        Activity list = start(new Intent("mn.singleton.enkuso.zarmn.app.ZARLIST").putExtra("category_id", "2157"));
        list.findViewById(R.id.action_search).performClick();
        SearchView searchView = views(list.getWindow().getDecorView(), SearchView.class).get(0);
        // Passing `true` submits the query, which sends the search intent checked below.
        searchView.setQuery("iphone", true);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        ListAdapter adapter = results(start(intent), 1);
        assertEquals("iPhone 11, 64GB", ((Zar) adapter.getItem(0)).getName());
    }

    @Test
    public void pullAfterTheLastPageLoadsTheResultsAgain() {
        // `setPackage` keeps the search intent resolving to this app's own activity.
        Activity search = start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "iphone")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        results(search, 1);
        BrowseTest.pull(search);
        // The pull clears the grid straight away, and the same single result is then loaded again.
        assertEquals(0, ((GridView) search.findViewById(R.id.zarList)).getAdapter().getCount());
        results(search, 1);
    }
}
