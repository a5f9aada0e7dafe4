/*
 * Shows one of five step views at a time through showTab, which also appends the view to shownTabs
 * so Back can undo a step. The name step starts searchPlaces: an empty result, or the new-place
 * button on the result list, leads to showMap. From the map, the edit button or a missing street
 * leads to editAddress, and validateAddress returns to the map with the geocoder's address. Next
 * on the map opens showCategories, and picking a category runs createPlace. The seven-slot address
 * array (formatted text at 0, street at 5) is shared by the map, the edit form and the create
 * request.
 */
package net.obveno.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;

import net.obveno.android.dialogs.InformationDialog;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.places.PlacesClient;
import net.obveno.android.places.PlacesLocationManager;
import net.obveno.android.places.ValidateAddressCallback;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledMapActivity;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.RefreshButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a friendticker place step by step: its name; the places of that name nearby, one of
 * which may be opened instead; its position and proposed address on the map; the address, if
 * changed, checked at the geocoder; its category. The new place then opens in the details tab.
 * Needs EXTRA_LATITUDE and EXTRA_LONGITUDE; without them the activity only switches to the home
 * tab. The ticker and geocoder calls block, so they run on threads and report through mHandler.
 */
public class FriendTickerNewPlaceActivity extends StyledMapActivity implements Activatable {

	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_LATITUDE = "latitude";
	public static final String EXTRA_LONGITUDE = "longitude";
	/** Address as PlacesLocationManager gives it: formatted, country, zip, state, city, street, number. */
	public static final String EXTRA_ADDRESS = "address";
	public static final String EXTRA_GUEST_USER = "guest_user";

	/**
	 * Applied each time the map step is shown, so a zoom the user changed does not carry over to
	 * the next visit.
	 */
	private static final int MAP_ZOOM_LEVEL = 16;
	/** Characters refused in a name or address, as in the place search. */
	private static final String[] SPECIAL_CHARACTERS = {"§", "$", ";", "%", "€"};

	/**
	 * Created with the activity on the main thread, so the runnables that worker threads post to
	 * it run where the views may be touched.
	 */
	private final Handler mHandler = new Handler();
	private PlacesClient myClient;
	private RefreshButton refreshButton;
	private View tabPlaceName;
	private View tabPlaceList;
	private View tabPlaceMap;
	private View tabEditAddress;
	private View tabCategories;
	/** The steps shown so far, the current one last; Back returns to the one before. */
	private final ArrayList<View> shownTabs = new ArrayList<View>();
	private EditText searchEdit;
	private ListView placeList;
	private TextView placeName;
	private TextView placeAddress;
	private MapView mapView;
	private EditText titleEdit;
	private EditText countryEdit;
	private EditText postalCodeEdit;
	private EditText cityEdit;
	private EditText streetEdit;
	private EditText numberEdit;
	private ListView categoryList;
	private ProgressDialog createProgressDialog;

	private String name;
	private double latitude;
	private double longitude;
	/**
	 * Slots: 0 formatted, 1 country, 2 zip, 3 state, 4 city, 5 street, 6 number; a slot may be
	 * null when the intent gave no address.
	 */
	private String[] address;
	private String formattedAddress;
	private boolean guestUser;
	private JSONArray places;
	/**
	 * Each row is {title, id}: the title fills the category list and the id goes to createPlace;
	 * null until the first successful fetch, which is then reused.
	 */
	private String[][] categories;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendticker_add_place_activity);
		myClient = new PlacesClient(this, new Settings(this).getOmnitureUserID());
		refreshButton = (RefreshButton) findViewById(R.id.refresh_newplace);
		// INVISIBLE rather than GONE keeps the button's space in the layout while idle.
		setLoading(false);
		tabPlaceName = findViewById(R.id.tab_place_name);
		tabPlaceList = findViewById(R.id.tab_place_list);
		tabPlaceMap = findViewById(R.id.tab_place_map);
		tabEditAddress = findViewById(R.id.tab_edit_address);
		tabCategories = findViewById(R.id.tab_categories);

		searchEdit = (EditText) findViewById(R.id.search_edit);
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = searchEdit.getText().toString().trim();
				if (isValidName(text)) {
					name = text;
					searchPlaces();
				}
			}
		});

		placeList = (ListView) findViewById(android.R.id.list);
		placeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list rows were built in the same order as places, so the row position is
				// also the JSON index.
				openPlace(places.optJSONObject(position));
			}
		});
		findViewById(R.id.btn_new_place).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMap();
			}
		});

		placeName = (TextView) findViewById(R.id.placename);
		placeAddress = (TextView) findViewById(R.id.placeadresstext);
		mapView = (MapView) findViewById(R.id.mapView);
		findViewById(R.id.zoomInBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.getController().setZoom(mapView.getZoomLevel() + 1);
			}
		});
		findViewById(R.id.zoomOutBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.getController().setZoom(mapView.getZoomLevel() - 1);
			}
		});
		findViewById(R.id.btn_edit_address).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editAddress();
			}
		});
		findViewById(R.id.btn_map_next).setOnClickListener(new View.OnClickListener() {
			// The address array is always set by load, so reading slot 5 is only safe once an
			// intent with coordinates was loaded.
			public void onClick(View v) {
				// a place needs a street, which the position's address may lack
				if (Utils.isEmpty(address[5])) {
					showInfo(getString(R.string.ticker_no_address));
					editAddress();
				} else {
					showCategories();
				}
			}
		});

		titleEdit = (EditText) findViewById(R.id.place_title_edit);
		countryEdit = (EditText) findViewById(R.id.country_edit);
		postalCodeEdit = (EditText) findViewById(R.id.postal_code_edit);
		cityEdit = (EditText) findViewById(R.id.city_edit);
		streetEdit = (EditText) findViewById(R.id.street_edit);
		numberEdit = (EditText) findViewById(R.id.number_edit);
		findViewById(R.id.btn_edit_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				validateAddress();
			}
		});

		categoryList = (ListView) findViewById(R.id.category_list);
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Slot 1 of the row is the category id that the ticker expects.
				createPlace(categories[position][1]);
			}
		});

		load(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that getIntent later returns this intent and not the one that first created
		// the activity.
		setIntent(intent);
		load(intent);
	}

	public void load(Intent intent) {
		if (!intent.hasExtra(EXTRA_LATITUDE) || !intent.hasExtra(EXTRA_LONGITUDE)) {
			startActivity(Utils.getTabSwitchIntent("home"));
			return;
		}
		latitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
		longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0);
		// Without this extra all seven slots stay null, so the map shows no address and the map's
		// next button sends the user to the edit form.
		address = intent.getStringArrayExtra(EXTRA_ADDRESS);
		if (address == null) {
			address = new String[7];
		}
		formattedAddress = address[0];
		// A missing extra counts as a guest.
		guestUser = intent.getBooleanExtra(EXTRA_GUEST_USER, true);
		name = intent.getStringExtra(EXTRA_NAME);
		searchEdit.setText(name);
		// Cleared before the first step is shown, so Back cannot return to steps of an earlier
		// intent.
		shownTabs.clear();
		showTab(tabPlaceName);
	}

	public void onActivate(boolean isGoingBack) {
		Omniture.track("friendticker", "Ort_anlegen", null);
	}

	public void onDeactivate() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the shown steps first.
		if (keyCode == KeyEvent.KEYCODE_BACK && shownTabs.size() > 1) {
			shownTabs.remove(shownTabs.size() - 1);
			showTab(shownTabs.remove(shownTabs.size() - 1));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showTab(View tab) {
		for (View t : new View[] {tabPlaceName, tabPlaceList, tabPlaceMap, tabEditAddress, tabCategories}) {
			t.setVisibility(t == tab ? View.VISIBLE : View.GONE);
		}
		// Appended even when the same view is shown twice, such as the map after a validated
		// address, so Back can revisit it.
		shownTabs.add(tab);
	}

	private void setLoading(boolean isLoading) {
		refreshButton.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
		refreshButton.setLoading(isLoading);
	}

	private void showInfo(String message) {
		InformationDialog info = new InformationDialog(this, getString(R.string.info));
		info.show();
		// The message is set after show().
		info.set_message(message);
	}

	private boolean containsSpecialCharacter(String text) {
		for (String s : SPECIAL_CHARACTERS) {
			// A plain substring test, so any occurrence of one of the five characters anywhere in
			// the text refuses it.
			if (text.contains(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the dialog for the first rule broken, so a caller only has to return on false.
	 */
	private boolean isValidName(String text) {
		if (text.length() == 0) {
			showInfo(getString(R.string.ticker_missing_place));
			return false;
		}
		if (containsSpecialCharacter(text)) {
			showInfo(getString(R.string.error_special_character));
			return false;
		}
		return true;
	}

	/**
	 * Lists the places of the name around the position; without any, goes on to the map.
	 */
	private void searchPlaces() {
		Utils.hideSoftKeyboard(this);
		setLoading(true);
		new Thread() {
			public void run() {
				myClient.reset();
				// Runs off the main thread because the call blocks. A null result stands for a
				// failed request and keeps the user on the name step.
				final JSONArray found = myClient.getPlaces("0", "10", latitude, longitude, name, false);
				mHandler.post(new Runnable() {
					public void run() {
						setLoading(false);
						if (found == null) {
							showInfo(getString(R.string.error_places_no_connection));
						} else if (found.length() == 0) {
							showMap();
						} else {
							places = found;
							ArrayList<String> rows = new ArrayList<String>();
							for (int i = 0; i < found.length(); i++) {
								JSONObject place = found.optJSONObject(i);
								// Row text: the title, a line break, then street and house number
								// joined with a space.
								rows.add(place.optString("title") + "\n"
										+ Utils.concat(place.optJSONObject("address"), ' ', "street", "housenumber"));
							}
							placeList.setAdapter(new ArrayAdapter<String>(FriendTickerNewPlaceActivity.this,
									R.layout.category_item, R.id.name, rows));
							showTab(tabPlaceList);
						}
					}
				});
			}
		}.start();
	}

	private void openPlace(JSONObject place) {
		startActivity(Utils.getMainTabSwitchToTickerIntent(new Settings(this).getOmnitureUserID(), place.toString(),
				guestUser));
	}

	private void showMap() {
		placeName.setText(name);
		placeAddress.setText(formattedAddress);
		mapView.getController().setZoom(MAP_ZOOM_LEVEL);
		// GeoPoint takes integer microdegrees: 52.5 becomes 52500000.
		mapView.getController().animateTo(new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)));
		showTab(tabPlaceMap);
	}

	/**
	 * The form starts from the current address; the state, slot 3, has no field and is passed on
	 * unchanged by validateAddress.
	 */
	private void editAddress() {
		titleEdit.setText(name);
		countryEdit.setText(address[1]);
		postalCodeEdit.setText(address[2]);
		cityEdit.setText(address[4]);
		streetEdit.setText(address[5]);
		numberEdit.setText(address[6]);
		showTab(tabEditAddress);
	}

	/**
	 * Checks the typed address at the geocoder, which gives it back in its own spelling; an
	 * address it doesn't know is refused.
	 */
	private void validateAddress() {
		String title = titleEdit.getText().toString().trim();
		String country = countryEdit.getText().toString().trim();
		String postalCode = postalCodeEdit.getText().toString().trim();
		String city = cityEdit.getText().toString().trim();
		String street = streetEdit.getText().toString().trim();
		String number = numberEdit.getText().toString().trim();
		if (!isValidName(title)) {
			return;
		}
		// The fields are tested as one string; since each refused character is a single character,
		// joining them cannot create a match that no single field had.
		if (containsSpecialCharacter(country + postalCode + city + street + number)) {
			showInfo(getString(R.string.error_special_character_address));
			return;
		}
		name = title;
		Utils.hideSoftKeyboard(this);
		setLoading(true);
		PlacesLocationManager geocoder = new PlacesLocationManager(this);
		// Street and number form one line; trim drops the trailing space when the number is empty.
		geocoder.setAdress(country, postalCode, address[3], city, (street + " " + number).trim());
		geocoder.validateAdress(new ValidateAddressCallback<Object>() {

			public void onSuccess(String[] result) {
				// result: country, zip, state, city, street, number
				setLoading(false);
				// Example: street "Main St", number "5", zip "12345", city "Town" give "Main St 5,
				// 12345 Town".
				formattedAddress = (result[4] + " " + result[5]).trim() + ", " + result[1] + " " + result[3];
				// Rebuilt in the same seven-slot layout, so editAddress and createPlace read the
				// geocoder's spelling.
				address = new String[] {formattedAddress, result[0], result[1], result[2], result[3], result[4], result[5]};
				showMap();
			}

			public void onServiceException(String exception) {
				setLoading(false);
				showInfo(getString(R.string.ticker_no_address));
			}
		});
	}

	private void showCategories() {
		// The step is shown first, so it appears even while the categories are loading; on a
		// failed fetch categories stays null and the next visit fetches again.
		showTab(tabCategories);
		if (categories != null) {
			return;
		}
		setLoading(true);
		new Thread() {
			public void run() {
				final String[][] found = myClient.getCategories();
				mHandler.post(new Runnable() {
					public void run() {
						setLoading(false);
						if (found == null) {
							showInfo(getString(R.string.error_places_no_connection));
							return;
						}
						categories = found;
						ArrayList<String> titles = new ArrayList<String>();
						for (String[] category : found) {
							titles.add(category[0]);
						}
						categoryList.setAdapter(new ArrayAdapter<String>(FriendTickerNewPlaceActivity.this,
								R.layout.category_item, R.id.name, titles));
					}
				});
			}
		}.start();
	}

	/**
	 * create_location gives the ticker's answer content, whose location is the new place, or its
	 * error text.
	 */
	private void createPlace(String categoryId) {
		createProgressDialog = new ProgressDialog(this, R.string.progress_creating_place);
		createProgressDialog.show();
		// Order of the request fields: name, latitude and longitude as decimal text, street,
		// number, zip, category id.
		final String[] place = {name, "" + latitude, "" + longitude, address[5], address[6], address[2], categoryId};
		new Thread() {
			public void run() {
				final String result = myClient.create_location(place);
				mHandler.post(new Runnable() {
					public void run() {
						Utils.safelyDismissProgressDialog(createProgressDialog);
						try {
							// An answer that is not JSON or has no "location" object throws, and
							// the raw text is then shown as the error message.
							openPlace(new JSONObject(result).getJSONObject("location"));
						} catch (JSONException e) {
							showInfo(result);
						}
					}
				});
			}
		}.start();
	}
}
