/*
 * Lets a user write and submit a classified ad: choose a category, fill in title, description,
 * price and phone, and attach up to four photos. Each photo, from the camera or the gallery, is
 * shown as a thumbnail in the slot that was tapped and is uploaded right away by a background
 * multipart POST; the server's image id is kept for that slot. Saving checks the fields, stores
 * phone and category in preferences for the next visit, and posts a form that carries the image
 * ids joined by commas. On success the ad's details are fetched, appended with its password to a
 * list kept in preferences, and the detail screen opens.
 */
package mn.singleton.enkuso.zar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import mn.singleton.enkuso.zar.app.GetCategoryActivity;
import mn.singleton.enkuso.zar.app.R;
import mn.singleton.enkuso.zar.model.Zar;
import mn.singleton.enkuso.zar.model.ZarDelgerengui;
import mn.singleton.enkuso.zar.utils.CustomMultiPartEntity;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ZarAddActivity extends ActionBarActivity {

	/**
	 * Request codes matched in onActivityResult, next to 4122, which is used for the sub-category
	 * screen.
	 */
	public static final int PICK_IMAGE_REQUEST = 1;
	public static final int TAKE_PICTURE_REQUEST = 2;
	/**
	 * Four photo slots; the click listener maps them to slot numbers 1 to 4 in imageViewNum.
	 */
	ImageView imageView1;
	ImageView imageView2;
	ImageView imageView3;
	ImageView imageView4;

	EditText title;
	EditText description;
	EditText phone;
	EditText price;
	EditText password;

	SharedPreferences sharedPreferences;
	/**
	 * Preferences file that keeps the last phone and category so onCreate can fill them in again.
	 */
	public static final String PREF_NAME = "zarmn";
	public static final String ZAR_PHONE_KEY = "zar_phone";
	public static final String ZAR_CATEGORY_NAME_KEY = "zar_category_name";
	public static final String ZAR_CATEGORY_ID_KEY = "zar_category_id";
	/**
	 * Prefix joined with the ad id, so id 42 is stored under "zar_password_42".
	 */
	public static final String ZAR_PASSWORD_KEY = "zar_password_";
	public static final String ADDED_ZARS = "added_zar";

	/**
	 * Filled with the newly added ad in saveAddedZar and passed to the detail screen.
	 */
	private ArrayList<Zar> zarList = new ArrayList<Zar>();

	/**
	 * Image ids returned by the upload endpoint, in upload order; onSaveButtonClick joins them
	 * into the form.
	 */
	ArrayList<String> uploadedImages = new ArrayList<String>();
	// the uploaded image id that each image slot (1 to 4) holds now
	String[] slotImages = new String[5];

	/**
	 * Shows the full category list, or a one-item list holding only the chosen name once a
	 * category is set.
	 */
	Spinner categorySelect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zar_add);

		ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);

		// Labels and ids are parallel lists, so a spinner position indexes both; position 0 is the
		// prompt and maps to id 0.
		ArrayList<String> cList = new ArrayList<String>();
		cList.add("Ангилал сонгох");
		cList.add("Ажилд авна");
		cList.add("Ажил хайж байна");
		cList.add("Бараа зарна");
		cList.add("Авто машин");
		cList.add("Үл хөдлөх");
		cList.add("Үйлчилгээ");
		cList.add("Дархан");
		cList.add("Эрдэнэт");

		final ArrayList<Integer> cListId = new ArrayList<Integer>();
		cListId.add(0);
		cListId.add(2158);
		cListId.add(2157);
		cListId.add(1);
		cListId.add(19);
		cListId.add(26);
		cListId.add(2182);
		cListId.add(2204);
		cListId.add(2212);

		categorySelect = (Spinner) findViewById(R.id.select_category);

		ArrayAdapter<String> csAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, cList);
		csAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySelect.setAdapter(csAdapter);

		categorySelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The get is guarded so a position the id list does not cover falls back to 0 and
				// is ignored.
				try {
					categoryId = cListId.get(position);
				} catch (Exception exception) {
					categoryId = 0;
				}
				// Id 0 does nothing. Id 2157 is used as the final category at once; any other id
				// opens the sub-category screen, and the chosen id arrives in onActivityResult
				// under 4122.
				if (categoryId != 0) {
					// Set before the sub-category screen opens, because onActivityResult appends
					// the returned name to it.
					selectedCategoryName = cList.get(position);
					if (categoryId == 2157) {
						selectedCategoryId = categoryId;
					} else {
						Intent intent = new Intent(ZarAddActivity.this,
								GetCategoryActivity.class);
						intent.putExtra("id", categoryId);
						intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						startActivityForResult(intent, 4122);
					}
				} 
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				categoryId = 0;
			}
        });
		
		// Once the spinner holds only the chosen name, a touch puts the full list back so the user
		// can choose again. Returning false leaves the touch to the spinner, so it still opens.
		categorySelect.setOnTouchListener (new View.OnTouchListener () {
			@Override
			public boolean onTouch (View v, MotionEvent event) {
				if (categorySelect.getAdapter().getCount() <= 1) {
					ArrayAdapter<String> csAdapter = new ArrayAdapter<String>(ZarAddActivity.this,
							android.R.layout.simple_spinner_item, cList);
					csAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					categorySelect.setAdapter(csAdapter);
				}
				return false;
			}
		});

		ImageOnClickListener imageOnClickListener = new ImageOnClickListener();

		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView1.setOnClickListener(imageOnClickListener);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView2.setOnClickListener(imageOnClickListener);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		imageView3.setOnClickListener(imageOnClickListener);
		imageView4 = (ImageView) findViewById(R.id.imageView4);
		imageView4.setOnClickListener(imageOnClickListener);

		title = (EditText) findViewById(R.id.new_title);
		description = (EditText) findViewById(R.id.new_description);
		price = (EditText) findViewById(R.id.new_price);
		phone = (EditText) findViewById(R.id.new_phone);

		sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		// Prefills the phone saved by the last successful save.
		if (!sharedPreferences.getString(ZAR_PHONE_KEY, "").equals("")) {
			phone.setText(sharedPreferences.getString(ZAR_PHONE_KEY, ""));
		}

		// Both a non-zero id and a non-empty name must be stored to restore the category; the
		// spinner then shows only that name, and selecting it maps to id 0, so no sub-category
		// screen opens.
		if (sharedPreferences.getInt(ZAR_CATEGORY_ID_KEY, 0) == 0 || sharedPreferences.getString(ZAR_CATEGORY_NAME_KEY, "").equals("")) {

		} else {
			selectedCategoryId = sharedPreferences.getInt(ZAR_CATEGORY_ID_KEY, 0);
			selectedCategoryName = sharedPreferences.getString(ZAR_CATEGORY_NAME_KEY, "");

			ArrayList<String> arrayList = new ArrayList<String>();
			arrayList.add(selectedCategoryName);

			ArrayAdapter<String> selectedCategoryAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, arrayList);
			selectedCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			categorySelect.setAdapter(selectedCategoryAdapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.zar_add, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The Up arrow enabled in onCreate just closes this screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onSaveButtonClick(View view) {
		ArrayList<String> list = new ArrayList<String>();

		// Checks run in this order, and only the first failing one shows its warning; nothing is
		// sent unless every check passes.
		if (selectedCategoryId == 0) {
			alertDialog(getString(R.string.warning), getString(R.string.invalid_category));
		} else if (title.getText().toString().length() == 0) {
			alertDialog(getString(R.string.warning), getString(R.string.invalid_title));
		} else if (description.getText().toString().length() == 0) {
			alertDialog(getString(R.string.warning), getString(R.string.invalid_description));
		} else if (phone.getText().toString().length() == 0) {
			alertDialog(getString(R.string.warning), getString(R.string.invalid_phone));
		} else if (price.getText().toString().length() == 0) {
			alertDialog(getString(R.string.warning), getString(R.string.invalid_price));
		} else {
			// The order here is the contract with SubmitAdClass, which reads index 0 as category,
			// 1 title, 2 description, 3 price, 4 phone and 5 images.
			list.add(String.valueOf(selectedCategoryId));
			list.add(title.getText().toString());
			list.add(description.getText().toString());
			list.add(price.getText().toString());
			list.add(phone.getText().toString());

			// comma-separated ids of the uploaded images
			String uploadedImagesString = "";
			int size = uploadedImages.size();
			// Adds a comma after every id but the last, so ["11","12"] gives "11,12" and an empty
			// list gives "".
			for (int i = 0; i < size; i++) {
				uploadedImagesString += uploadedImages.get(i) + ((i + 1 == size) ? "" : ",");
			}
			list.add(uploadedImagesString);

			// Saved before the request is sent, so these values come back on the next visit even
			// if submission fails.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(ZAR_PHONE_KEY, phone.getText().toString());
			editor.putString(ZAR_CATEGORY_NAME_KEY, selectedCategoryName);
			editor.putInt(ZAR_CATEGORY_ID_KEY, selectedCategoryId);
			editor.commit();

			new SubmitAdClass(list).execute();
		}

	}

	/**
	 * Slot tapped last; read when an image result comes back and when an upload task is created.
	 */
	int imageViewNum = 0;

	class ImageOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// Only the four slot views start the camera-or-gallery choice; any other view is
			// ignored.
			if (imageView1 == v || imageView2 == v || imageView3 == v || imageView4 == v) {
				if (imageView1 == v)
					imageViewNum = 1;

				if (imageView2 == v)
					imageViewNum = 2;

				if (imageView3 == v)
					imageViewNum = 3;

				if (imageView4 == v)
					imageViewNum = 4;

				takeOrPickImage();
			}
		}
	}

	/**
	 * categoryId is the top-level spinner choice; selectedCategoryId is the final id sent with the
	 * ad and checked by save.
	 */
	int categoryId = 0;
	int selectedCategoryId = 0;
	String selectedCategoryName = "";

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The sub-category screen returns an id and a name; the name is appended directly to the
		// top-level label, so "X" and "Y" give "XY", which then becomes the spinner's single item.
		if (requestCode == 4122 && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				selectedCategoryId = bundle.getInt("id");
				selectedCategoryName = selectedCategoryName + bundle.getString("name");

				ArrayList<String> arrayList = new ArrayList<String>();
				arrayList.add(selectedCategoryName);

				ArrayAdapter<String> selectedCategoryAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, arrayList);
				selectedCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				categorySelect.setAdapter(selectedCategoryAdapter);
			}
		} else if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) {
			Uri selectedImageUri = data.getData();

			try {
				Bitmap thumbnail = getThumbnail(selectedImageUri);

				if (imageViewNum == 1) {
					imageView1.setImageBitmap(thumbnail);
				} else if (imageViewNum == 2) {
					imageView2.setImageBitmap(thumbnail);
				} else if (imageViewNum == 3) {
					imageView3.setImageBitmap(thumbnail);
				} else if (imageViewNum == 4) {
					imageView4.setImageBitmap(thumbnail);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			new HttpMultipartPost(null, selectedImageUri).execute();

		} else if (requestCode == TAKE_PICTURE_REQUEST && resultCode == RESULT_OK) {
			// Camera result: the camera was told to write to this fixed file, so it is read from
			// there rather than from the intent.
			final File temporaryImageFile = getTemporaryImageFile();

			if (temporaryImageFile.exists()) {
				// The thumbnail and the upload run on the main thread after 500 ms; a null
				// thumbnail leaves the slot blank while the upload still starts.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Bitmap thumbnail = null;
						try {
							thumbnail = getThumbnail(Uri.fromFile(temporaryImageFile));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						if (imageViewNum == 1) {
							imageView1.setImageBitmap(thumbnail);
						} else if (imageViewNum == 2) {
							imageView2.setImageBitmap(thumbnail);
						} else if (imageViewNum == 3) {
							imageView3.setImageBitmap(thumbnail);
						} else if (imageViewNum == 4) {
							imageView4.setImageBitmap(thumbnail);
						}

						new HttpMultipartPost(temporaryImageFile, Uri.fromFile(temporaryImageFile))
								.execute();

					}
				}, 500);
			} else {
				// The file is missing, so only an error toast is shown after the same delay and
				// nothing is uploaded.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "Алдаа гарлаа", Toast.LENGTH_LONG).show();
					}
				}, 500);
			}

		}
	}

	/**
	 * Decodes twice: first only the bounds, then a downsampled bitmap whose longer side is near 80
	 * pixels. For 1000x600 the longer side is 1000, 1000 / 80 in integer division is 12, the
	 * sample size is 8, and the result is about 125x75.
	 */
	public Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException {
		Bitmap bitmap = null;

		InputStream input = getContentResolver().openInputStream(uri);

		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither = true; // optional
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888; // optional
		// With inJustDecodeBounds only the size is read and no pixels are kept, but the stream is
		// used up, so the second decode reopens the Uri.
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		input.close();

		// A size of -1 means the data could not be read as an image, and null is returned.
		if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
			return bitmap;
		}

		int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
				: onlyBoundsOptions.outWidth;

		// Integer division drops the fraction before it becomes a double, so 170 gives 2.0, not
		// 2.125.
		double ratio = (originalSize > 80) ? (originalSize / 80) : 1.0;

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
		bitmapOptions.inDither = true;
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		input = getContentResolver().openInputStream(uri);
		bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		input.close();

		return bitmap;
	}

	private static int getPowerOfTwoForSampleRatio(double ratio) {
		// Rounds down to a power of two, since BitmapFactory uses one for inSampleSize: 12.0 gives
		// 8 and 2.9 gives 2. A ratio below 1 floors to 0, whose highest bit is 0, so 1 is
		// returned.
		int k = Integer.highestOneBit((int) Math.floor(ratio));
		if (k == 0)
			return 1;
		else
			return k;
	}

	/**
	 * One-button message dialog; the OK handler is empty because the button already closes it.
	 */
	public void alertDialog(String title, String content) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle(title);
		alertDialog.setMessage(content);

		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}

	public void alertDialogThenOpenZar(String title, String content) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle(title);
		alertDialog.setMessage(content);

		// OK opens the detail screen through an intent action, giving it the new ad and a list URL
		// for the chosen category, and then closes this screen.
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent("mn.singleton.enkuso.zarmn.app.ZARDETAIL");
				intent.putParcelableArrayListExtra("zar_list", zarList);
				intent.putExtra("id", 0);
				intent.putExtra("url", "http://www.adboard.example/api/productList?category_id="
						+ selectedCategoryId);
				intent.putExtra("title", getString(R.string.app_name));
				startActivity(intent);
				finish();
			}
		});

		alertDialog.show();
	}

	/**
	 * Sends the ad form in the background behind a spinner dialog. The dialog stays up through the
	 * detail fetch in saveAddedZar when the server reports success.
	 */
	private class SubmitAdClass extends AsyncTask<Void, Void, String> {
		ProgressDialog dialog = null;
		ArrayList<String> arrayList = null;

		public SubmitAdClass(ArrayList<String> arrayList) {
			this.arrayList = arrayList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(ZarAddActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setTitle(getString(R.string.zar_nemj_baina));
			dialog.setMessage(getString(R.string.wait));
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {

			String url = "http://www.adboard.example/api/submitAd";
	        // Every value is URL-encoded, so commas, spaces and non-Latin text in the fields stay
	        // inside their own form field.
	        String postdata = "category_id="+encode(arrayList.get(0))+"&name="+
	        		encode(arrayList.get(1))+"&description="+
	        		encode(arrayList.get(2))+"&price="+
	        		encode(arrayList.get(3))+"&phone="+
	        		encode(arrayList.get(4))+"&images="+
	        		encode(arrayList.get(5));
	 
	        InputStream stream = null;
	        String content = null;
			try {
				URL mUrl = new URL(url);
				HttpURLConnection urlConn = (HttpURLConnection) mUrl.openConnection();
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(25000);
				urlConn.setRequestMethod("POST");
	 
				if (postdata != null) {
					// Content-Length is the UTF-8 byte count, not the character count, since
					// Cyrillic characters take two bytes each.
					byte[] bodyData = postdata.getBytes("UTF-8");
					urlConn.setRequestProperty("Content-Length",
							Integer.toString(bodyData.length));
					urlConn.addRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					urlConn.getOutputStream().write(bodyData);
	 
					// Reading the response is what waits for the server's answer. Lines are joined
					// without line breaks, which is enough for the JSON parse in onPostExecute.
					stream = urlConn.getInputStream();
	 
					// wrap the result in a BufferedReader
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
					String line;
					String result = "";
					while ((line = reader.readLine()) != null) {
						result += line;
					}
	 
					content = result;
					reader.close();
					urlConn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return content;
		}

		// URL-encodes a form value
		private String encode(String value) {
			try {
				return URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// If the encoding were not available, the raw value would be sent unchanged.
				return value;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// An empty or missing body means the request failed or the server sent nothing.
			if (result == null || result.length() == 0) {
				alertDialog(getString(R.string.error), getString(R.string.server));
				dialog.dismiss();
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String success = jsonObject.getString("success");

					// "false" shows the server's message; "true" leads to the detail fetch, which
					// dismisses the dialog itself.
					if (success != null && success.equals("false")) {
						alertDialog(getString(R.string.error), jsonObject.getString("message"));
						dialog.dismiss();
					} else if (success != null && success.equals("true")) {
						int id = jsonObject.getInt("id");
						saveAddedZar(id, jsonObject.getString("message"), jsonObject.getString("password"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
					Toast.makeText(ZarAddActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Fetches the new ad's details with Volley, appends them to the JSON array of added ads in
		 * its own preferences file, stores the password returned on submit under the per-id key,
		 * and opens the detail screen. Either callback dismisses the progress dialog.
		 */
		private void saveAddedZar(final int id, final String msg, final String pwd) {
			JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
					"http://www.adboard.example/api/productDetail?id=" + String.valueOf(id), null, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							String zarDetails = response.toString();

							if (zarDetails.length() > 0) {

								ZarDelgerengui zarDelgerengui = new Gson().fromJson(zarDetails, ZarDelgerengui.class);

								SharedPreferences pref = getSharedPreferences("zarmn_added_zar", MODE_PRIVATE);

								String addedZars = pref.getString(ZarAddActivity.ADDED_ZARS, "");
								// When nothing has been stored yet the parse yields null, and the
								// list starts out empty.
								ZarDelgerengui[] zars = new Gson().fromJson(addedZars, ZarDelgerengui[].class);
								ArrayList<ZarDelgerengui> addedZarList = new ArrayList<ZarDelgerengui>();
								if (zars != null) Collections.addAll(addedZarList, zars);

								addedZarList.add(zarDelgerengui);

								SharedPreferences.Editor editor = pref.edit();
								// The whole list is written back as one JSON string, so every save
								// rewrites all earlier entries.
								String savedZarsJSONString = new Gson().toJson(addedZarList);	// convert list to json string
								editor.putString(ZarAddActivity.ADDED_ZARS, savedZarsJSONString);
								editor.putString(ZarAddActivity.ZAR_PASSWORD_KEY + String.valueOf(id), pwd);
								editor.commit();

								// Builds the list item shown by the detail screen; false fills the
								// flag this model takes in that position.
								Zar zar = new Zar(zarDelgerengui.getId(), zarDelgerengui.getName(), zarDelgerengui.getPrice(), zarDelgerengui.getImage(), false, zarDelgerengui.getPhone(), zarDelgerengui.getDescription(), zarDelgerengui.getCreatedAt());
								zarList.add(zar);

								alertDialogThenOpenZar(getString(R.string.zar), msg);
							} else {
								alertDialog(getString(R.string.zar), msg);
							}
							dialog.dismiss();
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							VolleyLog.d("myApp", "Error: " + error.getMessage());
							alertDialog(getString(R.string.error), getString(R.string.server));
							dialog.dismiss();
						}
					});

			// Adding request to request queue
			AppController.getInstance().addToRequestQueue(jsonObjReq, "zar_detail_request");
		}

	}

	/**
	 * Item 0 starts the camera; any other choice opens a gallery chooser. The slot was already set
	 * by the click listener.
	 */
	private void takeOrPickImage() {
		final CharSequence items[] = { getString(R.string.take_picture),
				getString(R.string.pick_picture) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Choose_an_Action));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					takePicture();
				} else {
					pickImage(getString(R.string.Choose_an_Action));
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void pickImage(String selectAnAction) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, selectAnAction), PICK_IMAGE_REQUEST);
	}

	private void takePicture() {

		Intent takeIntent;

		takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		File f = getTemporaryImageFile();
		// The old file is deleted first, so the exists() check in onActivityResult only passes if
		// the camera wrote a new image.
		if (f.exists()) {
			f.delete();
		}
		takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		takeIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

		startActivityForResult(takeIntent, TAKE_PICTURE_REQUEST);

	}

	/**
	 * Returns the same path on every call, so the capture and its result handler agree. Dots in
	 * the package name become underscores, so "a.b.c" gives "a_b_c_temp.jpg" at the root of
	 * external storage.
	 */
	private File getTemporaryImageFile() {
		File root = new File(Environment.getExternalStorageDirectory().toString());
		File temp = new File(root, getPackageName().replace('.', '_') + "_temp.jpg");
		return temp;
	}

	/**
	 * A camera upload passes its file directly; a gallery Uri is looked up in the media store
	 * first, and its raw path is used when the lookup gives null.
	 */
	private String getFilePath(File selectedFile, Uri selectedUri) {
		String path = null;

		if (selectedFile != null) {

			path = selectedFile.getAbsolutePath();

		} else {

			String pathFromFilemanager = selectedUri.getPath();

			path = getPath(selectedUri);
			if (path == null) {
				path = pathFromFilemanager;
			}

		}
		return path;
	}

	private String getPath(Uri uri) { // get the file path from the uri
		String[] projection = { MediaStore.Images.Media.DATA };
		// Reads the first row's DATA column, which holds the file path behind a media store Uri.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} else {
			return null;
		}
	}

	/**
	 * Uploads one image file as a multipart form field named userfile, showing a progress bar that
	 * cannot be cancelled. A null result means failure.
	 */
	private class HttpMultipartPost extends AsyncTask<HttpResponse, Integer, Boolean> {
		ProgressDialog pd;
		protected File file;
		protected Uri fileUri;
		long totalSize;
		/**
		 * Read when the task is built, so a later tap on another slot does not change which slot
		 * this upload fills.
		 */
		int slot = imageViewNum;

		public HttpMultipartPost(File file, Uri fileUri) {
			this.file = file;
			this.fileUri = fileUri;
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(ZarAddActivity.this);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(getString(R.string.upload));
			pd.setCancelable(false);
			pd.show();
		}

		protected Boolean doInBackground(HttpResponse... res) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();

			String link = "http://www.adboard.example/api/uploadImage";
			Boolean result = null;
			// The random boundary is passed to both the entity and the Content-Type header, so
			// they agree on how parts are split.
			String boundary = UUID.randomUUID().toString();

			HttpPost httpPost = new HttpPost(link);

			try {
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE, boundary, Charset.forName("UTF-8"),
						new CustomMultiPartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								// Turns bytes sent into a percentage of the whole body, so 512 of
								// 2048 bytes gives 25.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});

				multipartContent
						.addPart("userfile", new FileBody(new File(getFilePath(file, fileUri)),
								"application/octet"));

				// Read before execute, which is when transferred fires, so the percentages divide
				// by the full length.
				totalSize = multipartContent.getContentLength();

				httpPost.setHeader("Connection", "Keep-Alive");
				httpPost.setHeader("Content-Type", "multipart/form-data;boundary=" + boundary);
				httpPost.setHeader("Content-lenght", "" + totalSize);
				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost, httpContext);
				String serverResponse = EntityUtils.toString(response.getEntity());
				httpClient.getConnectionManager().shutdown();

				if (serverResponse != null && serverResponse.length() != 0) {
					JSONObject object = new JSONObject(serverResponse);
					// A slot that is uploaded again has its old id removed first, so the form
					// carries one id per slot. The first upload to a slot removes null, which
					// matches nothing.
					if (object.getString("success").equals("true")) {
						// a new image in a slot replaces the one uploaded for it before
						uploadedImages.remove(slotImages[slot]);
						slotImages[slot] = object.getString("id");
						uploadedImages.add(slotImages[slot]);
						result = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onProgressUpdate(Integer... values) {
			pd.setProgress(values[0]);
		}

		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			if (result == null) {
				Toast.makeText(ZarAddActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}

	}

}
