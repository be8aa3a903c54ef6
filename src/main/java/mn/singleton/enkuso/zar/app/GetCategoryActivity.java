/*
 * Lets the user pick a category by walking down the category tree one level at a time, then
 * returns the choice to the calling activity. Each tap records the tapped category's id, appends
 * its name to a breadcrumb string, and fetches that category's children. When a level comes back
 * empty, the recorded id and breadcrumb are returned with RESULT_OK. The first level is fetched
 * only when the starting intent carries extras, using its int id extra as the parent.
 */
package mn.singleton.enkuso.zar.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mn.singleton.enkuso.zar.AppController;
import mn.singleton.enkuso.zar.model.Angilal;

import org.json.JSONArray;

public class GetCategoryActivity extends Activity {

    ListView view;
    ProgressDialog dialog;
    ArrayAdapter<Angilal> adapter;
    List<Angilal> categories = new ArrayList<Angilal>();
    /**
     * Id of the last tapped category; it stays 0 if nothing was tapped before a result is sent.
     */
    int id;
    /**
     * Breadcrumb of tapped names, each prefixed by " > "; tapping Cars and then Sedan gives " >
     * Cars > Sedan", and id ends as Sedan's id.
     */
    String name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);

        view = (ListView) findViewById(R.id.categorylist);

        Bundle b = getIntent().getExtras();

        if (b != null) {
            // loadData runs before adapter is assigned below; Volley posts the response to the
            // main thread, where it runs only after onCreate returns, so adapter is set by then.
            loadData("http://www.listings.example/api/categories?parent_id=" + String.valueOf(b.getInt("id")));
        }

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
                // The tapped row is read back from the list's adapter, which wraps the categories
                // list of the level currently shown.
                Angilal angilal = (Angilal) view.getAdapter().getItem(position);
                id = angilal.getId();
                name += " > " + angilal.getName();
                loadData("http://www.listings.example/api/categories?parent_id=" + String.valueOf(angilal.getId()));
            }
        });

        adapter = new ArrayAdapter<Angilal>(this, android.R.layout.simple_list_item_1,categories);
        view.setAdapter(adapter);
    }

    private void loadData(String url) {
        // Each request gets a new non-cancelable dialog, which blocks further taps until the
        // response or error handler dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setTitle(getString(R.string.download));
        dialog.setMessage(getString(R.string.wait));
        dialog.setCancelable(false);
        dialog.show();

        JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Gson g = new Gson();
                Angilal[] angilals = g.fromJson(response.toString(), Angilal[].class);
                // A non-empty array replaces the current level in place; categories is the same
                // list the ArrayAdapter wraps, so notifying redraws the rows.
                if (angilals != null && angilals.length > 0) {
                    categories.clear();
                    Collections.addAll(categories, angilals);
                    adapter.notifyDataSetChanged();
                } else {
                    // no subcategories left: return the chosen category
                    Intent data = new Intent();
                    data.putExtra("id", id);
                    data.putExtra("name", name);
                    setResult(RESULT_OK, data);
                    finish();
                }
                dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("myApp", "Error: " + error.getMessage());
                // Failure returns RESULT_CANCELED, so the caller does not take the category
                // chosen so far as the final one.
                Intent data = new Intent();
                data.putExtra("id", id);
                data.putExtra("name", name);
                setResult(RESULT_CANCELED, data);
                finish();

                dialog.dismiss();
            }
        });
        AppController.getInstance().addToRequestQueue(req, "json_array_req");
    }
}
