/*
 * Checks that the launcher intent opens MainActivity with tagged category buttons, a search field
 * and a visible add button.
 */
package mn.singleton.enkuso.zar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mn.singleton.enkuso.zar.app.MainActivity;
import mn.singleton.enkuso.zar.app.R;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    @Test
    public void launcherShowsCategoriesSearchAndAdd() {
        Activity main = launch();
        assertTrue(main instanceof MainActivity);
        List<String> tags = new ArrayList<>();
        // Only tagged buttons are collected. views walks the tree depth first, so the expected
        // tags are in layout order, and "1" and "19" are the tags the category tests click.
        for (Button button : views(main.getWindow().getDecorView(), Button.class)) {
            if (button.getTag() != null) {
                tags.add((String) button.getTag());
            }
        }
        assertEquals(Arrays.asList("2158", "2157", "1", "19", "26", "2182", "2204", "2212"), tags);
        assertTrue(main.findViewById(R.id.search_query) instanceof EditText);
        // isShown is true only when the view and every one of its ancestors are visible.
        assertTrue(main.findViewById(R.id.add).isShown());
    }
}
