/*
 * Builds the home screen and routes to the other screens. onCreate fills menuList with eight
 * category entries, each an icon name, an ARGB colour, a title and a tag, and MainMenuAdapter
 * turns those entries into rows with a coloured circular icon. Action-bar items get font-drawn
 * icons in onCreateOptionsMenu and open the saved-ads and added-ads screens by intent action. The
 * public methods taking a View start the category, ad list, add-ad and search screens, with
 * category clicks carrying the clicked view's tag as the category id.
 */
package mn.singleton.enkuso.zar.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.List;

import mn.singleton.enkuso.zar.widget.CircleMenu;

public class MainActivity extends ActionBarActivity {

    private List<MainMenu> menuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_main);

        menuList = new ArrayList<MainMenu>();
        // Icon names must match Iconify constants, colours are #AARRGGBB strings for
        // Color.parseColor, and the last value is kept as the entry's tag.
        menuList.add(new MainMenu("fa_briefcase", "#FFF1C40F","Ажилд авна","2158"));
        menuList.add(new MainMenu("fa_users", "#FF48D1CC","Ажил хайж байна","2157"));
        menuList.add(new MainMenu("fa_shopping_cart", "#FF31CA64","Бараа зарна","1"));
        menuList.add(new MainMenu("fa_car", "#FF9C59B6","Авто машин","19"));
        menuList.add(new MainMenu("fa_home", "#FFE74D3C","Үл хөдлөх","26"));
        menuList.add(new MainMenu("fa_wrench", "#FF7D3E2C","Үйлчилгээ","2182"));
        menuList.add(new MainMenu("fa_share", "#FF31CA64","Дархан","2204"));
        menuList.add(new MainMenu("fa_share", "#FF48D1CC","Эрдэнэт","2212"));
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem loved_zar_list = menu.findItem(R.id.action_loved_zar_list);
        // Menu icons are drawn from the icon font at action-bar size and tinted from colour
        // resources instead of coming from drawable files.
        loved_zar_list.setIcon(new IconDrawable(this, Iconify.IconValue.fa_heart_o).colorRes(R.color.light_red).actionBarSize());

        MenuItem added_zar_list = menu.findItem(R.id.action_added_zar_list);
        added_zar_list.setIcon(new IconDrawable(this, Iconify.IconValue.fa_user).colorRes(R.color.white).actionBarSize());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            // Search is consumed with no further action.
            handled = true;
        } else if (id == R.id.action_loved_zar_list) {
            Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.LOVEDZARLIST");
            intent.putExtra("title", getString(R.string.app_name));
            startActivity(intent);
            handled = true;
        } else if (id == R.id.action_added_zar_list) {

            Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.ADDEDZARLIST");
            intent.putExtra("title", getString(R.string.app_name));
            startActivity(intent);
            handled = true;
        }


        // Short-circuit: the superclass only sees items that none of the branches above handled.
        return handled || super.onOptionsItemSelected(item);
    }

    public class MainMenuAdapter extends ArrayAdapter<MainMenu> {
        private final Context mContext;
        private int layoutResourceId;

        public MainMenuAdapter(Context context, int resource) {
            super(context, resource);

            mContext = context;
            layoutResourceId = resource;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;


            if (view == null) {
                LayoutInflater vi = LayoutInflater.from(mContext);
                view = vi.inflate(layoutResourceId, parent, false);

                holder = new ViewHolder();

                holder.title = (TextView) view.findViewById(R.id.title);
                holder.icon = (CircleMenu)view.findViewById(R.id.image);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            MainMenu item = menuList.get(position);

            holder.title.setText(item.title);

            try {
                // valueOf throws IllegalArgumentException for a name that is not an IconValue
                // constant, such as a misspelt entry in menuList, and the catch then falls back to
                // fa_list.
                Drawable icon = new IconDrawable(mContext, Iconify.IconValue.valueOf(item.icon))
                        .colorRes(R.color.mm_icon)
                        .sizeRes(R.dimen.mm_icon);
                holder.icon.setImageDrawable(icon);
            } catch (IllegalArgumentException e) {
                Drawable icon = new IconDrawable(mContext, Iconify.IconValue.fa_list)
                        .colorRes(R.color.mm_icon)
                        .sizeRes(R.dimen.mm_icon);
                holder.icon.setImageDrawable(icon);
            }

            // parseColor reads "#FFF1C40F" as alpha FF, red F1, green C4, blue 0F; a malformed
            // string throws IllegalArgumentException, which is not caught here.
            holder.icon.setColor(Color.parseColor(item.color));

            // With eight entries, position 7 is the last row and gets a bottom padding of 52
            // pixels instead of 4; setPadding works in pixels, so the visible gap varies with
            // screen density.
            if(getCount()-1 == position) {
                view.setPadding(4,4,4,52);
            }

            return view;
        }

        @Override
        public MainMenu getItem(int position) {
            return menuList.get(position);
        }

        @Override
        public int getCount() {
            return menuList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int pos) {
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            // Position ids stay stable because menuList is only filled in onCreate and never
            // reordered.
            return true;
        }
    }

    /**
     * Keeps a row's icon and title views on its tag so a reused row skips the lookups.
     */
    private static class ViewHolder {
        CircleMenu icon;
        TextView title;
    }

    public class MainMenu {
        public final String icon;
        public final String color;
        public final String title;
        public final String tag;

        public MainMenu(String icon, String color,String title, String tag) {
            this.icon = icon;
            this.color = color;
            this.title = title;
            this.tag = tag;
        }
    }

    public void onCategoryButtonClick(View view) {

        Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.CATEGORYLIST");
        // The clicked view's tag must be a String: any other type throws ClassCastException, and a
        // view with no tag sends null.
        intent.putExtra("category_id", (String) view.getTag());
        startActivity(intent);
    }

    public void onCategoryNoSubButtonClick(View view) {

        // Opens the ad list straight for the tagged category and also passes the app name as the
        // screen title.
        Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.ZARLIST");
        intent.putExtra("category_id", (String) view.getTag());
        intent.putExtra("title", getString(R.string.app_name));

        startActivity(intent);
    }

    public void onAddZarButtonClick(View view) {
        Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.ADDZAR");
        startActivity(intent);
    }

    public void onSearchButtonClick(View view) {

        // String.valueOf turns the field's text into a String, so an empty field gives "" and
        // takes the toast branch.
        String q = String.valueOf(((TextView)findViewById(R.id.search_query)).getText());

        if(q != null && !q.equals("")) {
            // An explicit target with ACTION_SEARCH lets SearchableActivity treat this like a
            // query from the system search field.
            Intent intent = new Intent(getApplicationContext(), SearchableActivity.class);
            // The "query" key is the same as SearchManager.QUERY, the extra a searchable activity
            // reads from ACTION_SEARCH intents.
            intent.putExtra("query", q);
            intent.setAction(Intent.ACTION_SEARCH);
            startActivity(intent);
        } else {
            Toast.makeText(this, "Хайх үгээ оруулна уу!", Toast.LENGTH_SHORT).show();
        }
    }


}
