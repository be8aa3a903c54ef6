package mn.singleton.enkuso.zar;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command (outside the default test run): does only the host's part. With the
 * server stand-in up, it launches the app from the manifest's launcher intent and prints what the
 * main screen shows.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        Activity main = launch();
        System.out.println("== " + main.getTitle() + " (" + main.getClass().getSimpleName() + ")");
        for (TextView view : views(main.getWindow().getDecorView(), TextView.class)) {
            CharSequence text = view instanceof EditText ? "<" + view.getHint() + ">" : view.getText();
            if (TextUtils.isEmpty(text)) {
                text = view.getContentDescription();
            }
            if (view.isShown() && !TextUtils.isEmpty(text)) {
                System.out.println("  [" + text + "]" + (view.getTag() != null ? " category " + view.getTag() : ""));
            }
        }
    }
}
