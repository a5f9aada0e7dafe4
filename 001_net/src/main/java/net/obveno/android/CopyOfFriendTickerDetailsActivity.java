/*
 * Shows the details of one place passed in by Intent extras and lets the user check in there,
 * optionally posting a status update. onCreate and onNewIntent wire or reset the views and call
 * getdata, which parses the place JSON and fetches item and terms data on a worker thread, then
 * posts mUpdateResults to fill the screen on the main thread. Check-ins run on a checkin thread
 * that stores the server reply in CheckInState and CheckInUrl, then signals checkinHandler. A
 * single WebView shows registration, item, terms and check-in pages; the flags register and goback
 * drive what page loads and the back key do.
 */
package net.obveno.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import net.obveno.android.controllers.AddFeedController;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.controllers.ProfileController;
import net.obveno.android.dialogs.InformationDialog;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.places.FtItem;
import net.obveno.android.places.PlacesClient;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.ApplicationState;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.BoxItem;
import net.obveno.android.view.RefreshButton;
import net.obveno.android.view.styled.CustomStyledRelativeLayout;
import net.obveno.android.view.styled.StyledCompoundButton;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.Feed;
import net.obveno.api.client.response.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Activatable hooks and setLoading at the end are empty, so the visible state is driven only
 * by the fields below and the handlers set up in onCreate.
 */
public class CopyOfFriendTickerDetailsActivity extends LoadingActivity implements Activatable {
	private static final String TAG = CopyOfFriendTickerDetailsActivity.class.getSimpleName();

	/**
	 * Keys read from the launching Intent: the place arrives as a JSON string, and a missing guest
	 * flag defaults to true.
	 */
	public static final String EXTRA_USERID = "userID";
	public static final String EXTRA_PLACE = "place";
	public static final String EXTRA_LATITUDE = "latitude";
	public static final String EXTRA_LONGITUDE = "longitude";
	public static final String EXTRA_GUEST_USER = "guest_user";

	private InformationDialog ftmap;
	private ImageView busch_funk_off;
	private ImageView busch_funk_on;
	private ImageView twitter_off;
	private ImageView twitter_on;
	/**
	 * When true, the check-in also posts a status update built from preMessageText, and the
	 * counter limit shrinks by that prefix's length.
	 */
	private boolean buschfunk = true;
	private boolean twitter = false;
	private boolean twitter_account = false;
	private TextView letters_left;
	/**
	 * Character limit shown in letters_left and enforced by the text watcher; it is 95, or 95
	 * minus the prefix length after busch_funk_on is tapped.
	 */
	private int maxLenght = 95;
	private EditText messageBox;
	private TextView headerText;
	private ListView Items;
	private InformationDialog myDialog;
	private TextView title;
	private TextView street;
	private TextView dist;
	private String titleString;
	private String housenumberString;
	private String postcodeString;
	private String streetString;
	private String cityString;
	private String categoryString;
	private ImageView categoryImage;
	private StyledCompoundButton CheckIn;
	private CustomStyledRelativeLayout items_header;
	private CustomStyledRelativeLayout registerAd;
	private CustomStyledRelativeLayout customHeader;
	/**
	 * Raw item array from the places client; it stays null when the request gives nothing, which
	 * hides the item header.
	 */
	private JSONArray FTitems;
	private ArrayList<FtItem> items;
	private FTItemAdapter m_adapter;
	/**
	 * Detail page URLs, index-aligned with items so a list position picks the matching URL.
	 */
	private ArrayList<String> ItemUrls;
	private Intent Myintent;
	/**
	 * Fixed sentence built around the place title; it is prepended to the user's text when a
	 * status update is sent.
	 */
	private String preMessageText;
	private String lat;
	private String lon;
	private PlacesClient myClient;
	private String picCategory;
	private View mainView;
	private WebView webView;
	private String[] eula;
	private String LocationID;
	/**
	 * First entry of the check-in reply, written by the checkin thread and read by checkinHandler
	 * after the message is sent.
	 */
	private String CheckInState;
	private String CheckInUrl;
	/**
	 * Read from the place's views object only while still null, so it is parsed once and kept
	 * across onNewIntent.
	 */
	private String registerUrl;
	private RefreshButton refreshButton;

	/**
	 * Created on the main thread, so posting mUpdateResults through it runs the UI update there.
	 */
	private final Handler mHandler = new Handler();
	private int picID = R.drawable.location_default;
	/**
	 * Set when a watched resource loads and cleared at the end of every onPageFinished; while set,
	 * an accepted page opens the main tab screen instead of returning to the details.
	 */
	boolean register = false;
	/**
	 * Decides whether the back key steps back inside the WebView or leaves the web page.
	 */
	boolean goback = false;

	/**
	 * The content starts invisible and the refresh button spins until mUpdateResults has filled in
	 * the place data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendticker_details_activity);
		ItemUrls = new ArrayList<String>();
		mainView = (View) findViewById(R.id.information_main);
		mainView.setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.title);
		street = (TextView) findViewById(R.id.street);
		dist = (TextView) findViewById(R.id.dist);
		headerText = (TextView) findViewById(R.id.header_text);
		items_header = (CustomStyledRelativeLayout) findViewById(R.id.items_header);
		customHeader = (CustomStyledRelativeLayout) findViewById(R.id.header);
		registerAd = (CustomStyledRelativeLayout) findViewById(R.id.adheader);
		// Opens the registration page inside the app only when Utils reports the WebView as
		// usable; otherwise a dialog reports the OS as too old.
		registerAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Utils.isFtWebViewCompatible()) {
					webView.clearView();
					webView.loadUrl(registerUrl);
					displayWebView();
				} else {
					InformationDialog tooOld = new InformationDialog(CopyOfFriendTickerDetailsActivity.this,
							getResources().getString(R.string.info));
					tooOld.show();
					tooOld.set_message(getResources().getString(R.string.os_too_old));
					tooOld.set_button_text(getResources().getString(R.string.dialog_close));
				}
			}
		});
		categoryImage = (ImageView) findViewById(R.id.avatar);
		twitter_off = (ImageView) findViewById(R.id.twitter_forward_off);
		// twitter_off is only shown while the twitter flag is on, so tapping it swaps the two
		// images and turns the flag off.
		twitter_off.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				twitter_on.setVisibility(View.VISIBLE);
				twitter_off.setVisibility(View.INVISIBLE);
				twitter = false;
			}
		});
		twitter_on = (ImageView) findViewById(R.id.twitter_forward_on);
		// Tapping here first forces the status-update images back to their active state and
		// buschfunk to true, then turns twitter on only if setTweetStatus found an account;
		// otherwise a hint dialog appears and the flag stays off.
		twitter_on.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				busch_funk_off.setVisibility(View.VISIBLE);
				busch_funk_on.setVisibility(View.INVISIBLE);
				buschfunk = true;

				if (twitter_account) {
					twitter_off.setVisibility(View.VISIBLE);
					twitter_on.setVisibility(View.INVISIBLE);
					twitter = true;
				} else {
					myDialog = new InformationDialog(CopyOfFriendTickerDetailsActivity.this, "Hinweis");
					myDialog.show();
					myDialog.set_message(getResources().getString(R.string.ticker_no_twitter));
				}
			}
		});
		busch_funk_off = (ImageView) findViewById(R.id.busch_funk_off);
		// Turns status updates off: twitter goes off with them and the limit returns to the plain
		// 95, and the counter and button state are recomputed at once instead of waiting for the
		// next keystroke.
		busch_funk_off.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				busch_funk_on.setVisibility(View.VISIBLE);
				busch_funk_off.setVisibility(View.INVISIBLE);
				buschfunk = false;
				twitter_on.setVisibility(View.VISIBLE);
				twitter_off.setVisibility(View.INVISIBLE);
				twitter = false;

				maxLenght = 95;
				int lenght = messageBox.getText().toString().length();
				letters_left.setText(lenght + "/" + maxLenght);

				if (lenght > maxLenght) {
					letters_left.setTextColor(Color.RED);
					CheckIn.setEnabled(false);

				} else {
					letters_left.setTextColor(Color.GRAY);
					CheckIn.setEnabled(true);
				}
			}
		});
		busch_funk_on = (ImageView) findViewById(R.id.busch_funk_on);
		// Turns status updates back on, so the room left for typed text is reduced by the prefix
		// that will be prepended.
		busch_funk_on.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				busch_funk_off.setVisibility(View.VISIBLE);
				busch_funk_on.setVisibility(View.INVISIBLE);
				buschfunk = true;
				// For a title "Cafe" the prefix is 27 characters long, so the limit becomes 95 -
				// 27 = 68.
				maxLenght = 95 - preMessageText.length();
				int lenght = messageBox.getText().toString().length();
				letters_left.setText(lenght + "/" + maxLenght);

				if (lenght > maxLenght) {
					letters_left.setTextColor(Color.RED);
					CheckIn.setEnabled(false);

				} else {
					letters_left.setTextColor(Color.GRAY);
					CheckIn.setEnabled(true);
				}
			}
		});
		// Initial state: status updates on (off-image visible) and twitter off (on-image visible),
		// matching buschfunk true and twitter false.
		busch_funk_on.setVisibility(View.INVISIBLE);
		twitter_off.setVisibility(View.INVISIBLE);
		refreshButton = (RefreshButton) findViewById(R.id.refresh);
		// Stays spinning until mUpdateResults or an error stops it.
		refreshButton.setLoading(true);
		BoxItem ImpressumItem = (BoxItem) findViewById(R.id.information_impressum);
		BoxItem AGBItem = (BoxItem) findViewById(R.id.information_terms);
		BoxItem DatenschutzItem = (BoxItem) findViewById(R.id.information_privacy);

		ImpressumItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// eula is filled by getdata; index 0, 1 and 2 hold the three HTML pages shown by
				// these three items.
				if (eula != null) {
					headerText.setText("Impressum");
					webView.clearView();
					webView.loadData(eula[0], "text/html", "utf-8");
					displayWebView();
				} else {
					show_error(getResources().getString(R.string.error_loading_information));
				}
			}
		});

		Items = (ListView) findViewById(R.id.itemlist);
		Items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (Utils.isFtWebViewCompatible()) {
					// Position maps straight into ItemUrls, which getdata fills in the same order
					// as the adapter's items.
					String ItemUrl = ItemUrls.get(position);
					webView.clearView();
					webView.loadUrl(ItemUrl);
					displayWebViewRegistration();
				} else {
					InformationDialog tooOld = new InformationDialog(CopyOfFriendTickerDetailsActivity.this,
							getResources().getString(R.string.info));
					tooOld.show();
					tooOld.set_message(getResources().getString(R.string.os_too_old));
					tooOld.set_button_text(getResources().getString(R.string.dialog_close));
				}
			}
		});
		AGBItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (eula != null) {
					headerText.setText("AGB");
					webView.clearView();
					webView.loadData(eula[1], "text/html", "utf-8");
					displayWebView();
				} else {
					show_error(getResources().getString(R.string.error_loading_information));
				}
			}
		});

		DatenschutzItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (eula != null) {
					headerText.setText("Datenschutz");
					webView.clearView();
					webView.loadData(eula[2], "text/html", "utf-8");
					displayWebView();
				} else {
					show_error(getResources().getString(R.string.error_loading_information));
				}
			}
		});

		CheckIn = (StyledCompoundButton) findViewById(R.id.btn_check_in);
		CheckIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the prefix without the ": " separator that checkinHandler later inserts, so
				// the check is two characters looser than the text actually sent.
				String msgtext = preMessageText + messageBox.getText().toString();

				// With status updates off the length is not checked at all; with them on, e.g. a
				// 27-character prefix plus 70 typed characters gives 97, which shows the too-long
				// toast instead.
				if ((msgtext.length() <= 95 && buschfunk) || !buschfunk) {
					myDialog = new InformationDialog(CopyOfFriendTickerDetailsActivity.this, "Checkin");
					myDialog.show();
					refreshButton.setVisibility(View.VISIBLE);
					refreshButton.setLoading(true);
					// The network call runs on the checkin thread; its result comes back through
					// checkinHandler.
					checkin myTest = new checkin(checkinHandler);
					myTest.start();
				} else if (buschfunk)
					Toast.makeText(CopyOfFriendTickerDetailsActivity.this, getResources().getString(R.string.ticker_text_too_long),
							Toast.LENGTH_LONG).show();

				// Re-checked after every tap, so the button keeps its checked look whatever its
				// compound state would toggle to.
				CheckIn.setChecked(true);
			}
		});
		CheckIn.setChecked(true);
		letters_left = (TextView) findViewById(R.id.letters_left);
		letters_left.setText("0/" + maxLenght);
		messageBox = (EditText) findViewById(R.id.write_status_update);
		// Only onTextChanged does work: it disables the check-in button while the text is longer
		// than the current maxLenght and updates the counter, e.g. 70 characters against 68 shows
		// "70/68" in red.
		messageBox.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int lenght = messageBox.getText().toString().length();
				if (lenght > maxLenght) {
					letters_left.setTextColor(Color.RED);
					CheckIn.setEnabled(false);

				} else {
					letters_left.setTextColor(Color.GRAY);
					CheckIn.setEnabled(true);
				}
				letters_left.setText(lenght + "/" + maxLenght);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The adapter and this activity share the same items list; getdata fills it and
		// mUpdateResults copies it into the adapter.
		items = new ArrayList<FtItem>();
		m_adapter = new FTItemAdapter(this, R.layout.ft_item_view, items);
		Items.setAdapter(m_adapter);

		// WebView Info for use
		setup_webview();

		// Call for twitter addresses
		setTweetStatus();

		// get the Data from the Previous ACtivity
		Myintent = getIntent();
		// Must run after Myintent is set, because the worker thread reads the user ID and place
		// from it.
		getdata();

		// if this is not the guest user, then hide the register ad ( item
		// header)
		boolean guest_user = Myintent.getBooleanExtra(EXTRA_GUEST_USER, true);
		// Only an explicit false hides the ad; a missing extra counts as a guest.
		if (!guest_user)
			registerAd.setVisibility(View.GONE);

		// get setting from ft map dialog
		getFtMapDialogSettings();
	}

	/**
	 * All WebView configuration, including the clients below, is skipped when Utils reports the
	 * WebView as not usable, and callers then show the too-old dialog instead of loading pages.
	 */
	public void setup_webview() {
		webView = (WebView) findViewById(R.id.ticker_information_webview);
		if (Utils.isFtWebViewCompatible()) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					// The URL substrings decide where to go: an accepted page either leaves for
					// the main tab screen or returns to the details, a cancelled page returns, the
					// listed item, checkin, terms and inline-data pages stop back from stepping
					// through web history, and any other page enables it.
					if (url.contains("accepted=1")) {
						if (register) {
							startActivity(Utils.getMainTabSwitchToTickerCardIntent());
						} else {
							displayMainView();
						}

					} else if (url.contains("cancel=1")) {
						displayMainView();
					} else if (url.contains("show_agb/?") || url.contains("#items/") || url.contains("#checkins") || url.contains("data:text")) {
						// #items/102, #checkins
						goback = false;
					} else {
						goback = true;
					}
					// Every finished page stops the spinner and clears register, so register only
					// affects the page whose resources set it.
					refreshButton.setVisibility(View.INVISIBLE);
					refreshButton.setLoading(false);
					register = false;
				}

				public void onPageStarted(WebView view, String url, Bitmap favicon) {
				}

				// Sets register when one of the two matched resources loads; onPageFinished resets it.
				public void onLoadResource(WebView view, String url) {
					if (url.contains("friendticker.com/api/v4/users/accept_terms") || url.contains("friendticker.com/mobileclient/images/high/loader2.gif")) {
						// Clearing history here keeps the back key from returning to pages before
						// the matched resource.
						webView.clearHistory();
						register = true;
					}
				}

				// Returning true for every URL keeps all navigation inside this WebView; mailto
				// links instead become an ACTION_SEND intent filled from the parsed address,
				// subject, cc and body.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.startsWith("mailto:")) {
						MailTo mt = MailTo.parse(url);
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
						i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
						i.putExtra(Intent.EXTRA_CC, mt.getCc());
						i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
						startActivity(i);
						// Reloads the current page after handing the mail off, since the mailto
						// URL itself is not loaded.
						view.reload();
					} else {
						view.loadUrl(url);
					}

					return true;
				}
			});

			webView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// Shows the spinner near the start of a load and hides it above 90 percent,
					// but the hiding only applies while the web page is the visible screen.
					if (progress <= 10 && refreshButton.getVisibility() == View.INVISIBLE) {
						refreshButton.setVisibility(View.VISIBLE);
						refreshButton.setLoading(true);
					}
					if (progress > 90 && mainView.getVisibility() == View.GONE && refreshButton.getVisibility() == View.VISIBLE) {
						refreshButton.setVisibility(View.INVISIBLE);
						refreshButton.setLoading(false);
					}
				}
			});
		}
	}

	/**
	 * Resets every control to its first-launch state because the activity is reused for a new
	 * place: the text, limit, flags, images and web page are cleared before getdata runs again.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		CheckIn.setChecked(true);
		Myintent = intent;
		goback = false;
		items_header.setVisibility(View.VISIBLE);
		mainView.setVisibility(View.INVISIBLE);
		headerText.setText(R.string.ticker);
		webView.setVisibility(View.GONE);
		customHeader.setVisibility(View.VISIBLE);
		messageBox.setText("");
		maxLenght = 95;
		letters_left.setText("0/" + maxLenght);
		busch_funk_on.setVisibility(View.INVISIBLE);
		busch_funk_off.setVisibility(View.VISIBLE);
		buschfunk = true;
		twitter_on.setVisibility(View.VISIBLE);
		twitter_off.setVisibility(View.INVISIBLE);
		twitter = false;

		// Fresh lists and a fresh adapter drop the previous place's items and URLs before the
		// worker thread adds new ones.
		ItemUrls = new ArrayList<String>();
		items = new ArrayList<FtItem>();
		m_adapter = new FTItemAdapter(this, R.layout.ft_item_view, items);
		Items.setAdapter(m_adapter);
		refreshButton.setVisibility(View.VISIBLE);
		refreshButton.setLoading(true);

		// if this is not the guest user, then hide the register ad ( item
		// header)
		boolean guest_user = Myintent.getBooleanExtra(EXTRA_GUEST_USER, true);
		if (!guest_user)
			registerAd.setVisibility(View.GONE);

		getdata();
	}

	/**
	 * Shows the map info dialog once: the setting moves from unset to shown, so later launches
	 * skip it.
	 */
	private void getFtMapDialogSettings() {
		Settings settings = new Settings(this);
		int flag = settings.getFtMapInfo();
		if (flag == Settings.FT_MAP_INFO_UNSET) {
			ftmap = new InformationDialog(this, getResources().getString(R.string.info));
			ftmap.show();
			ftmap.set_message(getResources().getString(R.string.ticker_map_info));
			// update sharedprefs
			settings.setFtMapInfo(Settings.FT_MAP_INFO_SHOWN);
		}
	}

	/**
	 * Runs the parsing and network work on a new thread and hands the results to the UI only
	 * through mUpdateResults; each call starts its own thread.
	 */
	public void getdata() {

		Thread t = new Thread() {
			@Override
			public void run() {

				String UserID = Myintent.getStringExtra(EXTRA_USERID);
				myClient = new PlacesClient(CopyOfFriendTickerDetailsActivity.this, UserID);

				String place = Myintent.getStringExtra(EXTRA_PLACE);
				JSONObject Jplace;
				try {
					JSONObject address;
					// Strings are reset to empty first so mUpdateResults can call length() on them
					// even when the JSON lacks a field or parsing stops early.
					titleString = "";
					housenumberString = "";
					postcodeString = "";
					streetString = "";
					cityString = "";
					categoryString = "";
					picCategory = "";
					Jplace = new JSONObject(place);
					if (Jplace.has("title"))
						titleString = Jplace.getString("title");
					// Built right after the title, so a place without a title still gets a prefix
					// with an empty title.
					preMessageText = "Hat sich @ " + titleString + " eingecheckt";
						
					if (Jplace.has("category"))
						categoryString = Jplace.getString("category");
					if (Jplace.has("id"))
						LocationID = Jplace.getString("id");
					// A present id also triggers the icon lookup from the category, falling back
					// to the default drawable for unknown names.
					if (Jplace.has("id")) {
						picCategory = Jplace.getString("category");
						picID = getIMageForCategory(picCategory);
					}
					if (Jplace.has("address")) {
						address = Jplace.getJSONObject("address");
						if (address.has("housenumber"))
							housenumberString = address.getString("housenumber");
						if (address.has("postcode"))
							postcodeString = address.getString("postcode");
						if (address.has("street"))
							streetString = address.getString("street");
						if (address.has("city"))
							cityString = address.getString("city");
						if (address.has("latitude"))
							lat = address.getString("latitude");
						if (address.has("longitude"))
							lon = address.getString("longitude");

					}
					// A JSONException anywhere in this block ends parsing silently, leaving the
					// fields read before it and defaults for the rest.
					if (registerUrl == null) {
						JSONObject item = Jplace.getJSONObject("views");
						registerUrl = item.getString("register");
					}
				} catch (JSONException e1) {
					// Leave it empty
				}

				// Asks for items starting at offset "0" with a count of "10" for the parsed
				// location and coordinates.
				FTitems = myClient.items_for_location(LocationID, lat, lon, "0", "10");

				if (FTitems != null) {
					for (int i = 0; i < FTitems.length(); i++) {
						try {
							JSONObject MyItem = FTitems.getJSONObject(i);

							String Itemtitle = MyItem.getString("title");
							String Itembenefit = MyItem.getString("benefit");
							String url = MyItem.getString("pic");
							JSONObject views = MyItem.getJSONObject("views");
							// The URL is added only after title, benefit, pic and views were all
							// read, and the entry is added after it, so ItemUrls and items stay
							// index-aligned when an item's JSON is incomplete.
							ItemUrls.add(views.getString("details"));

							Bitmap bmp = null;
							// A failed image download leaves the bitmap null and still adds the
							// item.
							try {
								bmp = Utils.getBitmapFromUrl(url);
							} catch (IOException e) {
							}
							FtItem entry = new FtItem();
							entry.setItem(bmp);
							entry.setTitle(Itemtitle);
							entry.setText(Itembenefit);
							items.add(entry);

						} catch (JSONException e) {
							// eat it
						}
					}
				}

				// Terms pages are fetched once and kept, so later onNewIntent calls reuse them.
				if (eula == null) {
					eula = myClient.getEULA();
				}

				// Posting hands all fields set above to the main thread for display.
				mHandler.post(mUpdateResults);
			}
		};
		t.start();
	}

	/**
	 * Hides the details and shows the WebView; the page itself must be loaded by the caller.
	 */
	private void displayWebView() {
		mainView.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);

	}

	private void displayWebViewRegistration() {
		mainView.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns to the details screen and resets goback, so the next back key press leaves the
	 * activity.
	 */
	private void displayMainView() {
		goback = false;
		headerText.setText(R.string.ticker);
		webView.setVisibility(View.GONE);
		mainView.setVisibility(View.VISIBLE);
		customHeader.setVisibility(View.VISIBLE);
		refreshButton.setVisibility(View.INVISIBLE);
		refreshButton.setLoading(false);
	}

	/**
	 * Sends the given feed to the backend. Will make use of the passed
	 * booleans. Will asynchronously connect to the backend.
	 */
	private void sendFeed(String text, boolean shouted, boolean tweeted) {
		// The dialog is final so each callback below can dismiss it, whichever way the request
		// ends.
		final ProgressDialog progressDialog = new ProgressDialog(this, R.string.progress_sending_message);
		progressDialog.show();

		VZRpcCallback<Feed> callback = new VZRpcCallback<Feed>() {

			@Override
			public void onVZServerException(VZServerException exception) {
				progressDialog.dismiss();
				ExceptionController.handleException(CopyOfFriendTickerDetailsActivity.this, ExceptionController.ERROR_SEND_MESSAGE_FAILED);
			}

			@Override
			public void onRpcException(RpcException exception) {
				progressDialog.dismiss();
				ExceptionController.handleRpcException(CopyOfFriendTickerDetailsActivity.this, ExceptionController.ERROR_SEND_MESSAGE_FAILED, exception);
			}

			@Override
			public void onSuccess(Feed result) {
				progressDialog.dismiss();
				Toast.makeText(CopyOfFriendTickerDetailsActivity.this, R.string.message_sent, Toast.LENGTH_SHORT).show();
			}
		};

		// Sends as the user ID stored in Settings; shouted is passed through and tweeted decides
		// the extra post.
		String userID = new Settings(this).getOmnitureUserID();

		AddFeedController controller = new AddFeedController(this, userID);
		controller.addStatusUpdate(text, shouted, tweeted, callback);
	}

	/**
	 * Checks whether or not the user is connected to a twitter account and
	 * remembers the result.
	 */
	private void setTweetStatus() {
		// The callback only ever sets twitter_account to true; if the profile is unavailable it
		// stays false and the twitter toggle shows the hint dialog.
		ProfileController instance = ProfileController.getInstance();
		instance.getMyProfile(this, false, new ProfileController.ProfileControllerCallback() {

			@Override
			public void onProfileUnavailable() {
			}

			@Override
			public void onProfileAvailable(UserProfile profile) {
				JSONObject obj = profile.getContactData();
				String twitterAccount = obj.optString("twitter");
				// A value that reads as the text "null" does not count as an account.
				if (twitterAccount != null && !twitterAccount.equals("null")) {
					CopyOfFriendTickerDetailsActivity.this.twitter_account = true;
				}
			}
		});
	}

	/**
	 * Runs on the main thread after getdata's worker thread finishes and puts every parsed field
	 * on screen.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {

			displayMainView();

			if (FTitems == null) {
				items_header.setVisibility(View.GONE);
			}
			categoryImage.setImageResource(picID);
			title.setText(titleString);
			// Joins the address parts that are present, e.g. street "Main St", number "5",
			// postcode "12345" and city "Springfield" give "Main St 5, 12345 Springfield"; with
			// only a city the line is just the city.
			String buff = "";
			if (streetString.length() > 0)
				buff = streetString + " ";
			if (housenumberString.length() > 0)
				buff = buff + housenumberString + ", ";
			if (postcodeString.length() > 0)
				buff = buff + postcodeString + " ";
			buff = buff + cityString;

			street.setText(buff);

			dist.setText(categoryString);

			// The adapter keeps its own list, so it is cleared and refilled from items before the
			// change is announced.
			m_adapter.clear();
			for (int i = 0; i < items.size(); i++) {
				m_adapter.add(items.get(i));
			}
			m_adapter.notifyDataSetChanged();
			// The list height is fixed from its item count so the list can sit inside the
			// scrolling detail layout.
			ListViewUtility myListUtil = new ListViewUtility();
			myListUtil.setListViewHeightBasedOnChildren(Items);

			// A missing terms set is reported through show_error, which opens the error screen.
			if (eula == null) {
				show_error(getResources().getString(R.string.error_loading_information));
			}

			refreshButton.setLoading(false);
			refreshButton.setVisibility(View.INVISIBLE);

		}
	};

	/**
	 * Handles the empty message from the checkin thread; any exception inside is swallowed, so a
	 * failure here leaves the screen as it is.
	 */
	final Handler checkinHandler = new Handler() {
		public void handleMessage(Message msg) {

			try {
				// An empty reply means the request failed; a reply without the word "erfolgreich"
				// is shown as text in the check-in dialog; only a reply containing it counts as
				// success.
				if (CheckInState == null || CheckInState.length() == 0) {
					show_error(getResources().getString(R.string.error_action_checkin));
				} else if (!CheckInState.contains("erfolgreich")) {
					myDialog.set_message(CheckInState);
					refreshButton.setVisibility(View.INVISIBLE);
					refreshButton.setLoading(false);
				}

				else {
					myDialog.cancel();

					// With status updates on, the text becomes prefix plus ": " plus the user's
					// text, or the prefix alone when nothing was typed.
					if (buschfunk) {

						String Mymsg = messageBox.getText()
								.toString();
						String msgtext;
						if (Mymsg.length() > 0)
							msgtext = preMessageText + ": "
									+ Mymsg;
						else
							msgtext = preMessageText;

						Settings setting = new Settings(CopyOfFriendTickerDetailsActivity.this);
						// Appends a network-specific place link ending in LocationID; for any
						// other network ID nothing is appended.
						switch (setting.getNetwork()) {
						case StyledResources.NETWORK_ID_STUDI:
							msgtext += " http://www.obveno.net/Location/Place/"+ LocationID;
							break;
						case StyledResources.NETWORK_ID_MEIN:
							msgtext += " http://www.meinvz.net/Location/Place/"+ LocationID;
							break;
						case StyledResources.NETWORK_ID_SCHUELER:
							msgtext += " http://www.schuelervz.net/Location/Place/"+ LocationID;
							break;
						}
						
						// Posted through sendFeed, with twitter deciding whether it is also
						// tweeted.
						sendFeed(msgtext, false, twitter);
					}
					// The check-in page is shown only when the reply carried a second entry;
					// without a usable WebView a success dialog is shown instead.
					if (CheckInUrl != null) {
						if (Utils.isFtWebViewCompatible()) {
							webView.clearView();
							webView.loadUrl(CheckInUrl);
							displayWebViewRegistration();
						} else {
							InformationDialog tooOld = new InformationDialog(CopyOfFriendTickerDetailsActivity.this,
									getResources().getString(R.string.info));
							tooOld.show();
							tooOld.set_message(getResources().getString(R.string.ticker_checkin_success));
							refreshButton.setLoading(false);
							refreshButton.setVisibility(View.INVISIBLE);
						}
					}

					// After success the text, flags, images and limit return to their start
					// values, so the counter reads "0/95".
					messageBox.setText("");
					busch_funk_on.setVisibility(View.INVISIBLE);
					busch_funk_off.setVisibility(View.VISIBLE);
					buschfunk = true;
					twitter_on.setVisibility(View.VISIBLE);
					twitter_off.setVisibility(View.INVISIBLE);
					twitter = false;

					maxLenght = 95;
					int lenght = messageBox.getText().toString().length();
					letters_left.setText(lenght + "/" + maxLenght);
					
					Omniture.track("friendticker", "Check-In", "event6");
				}
			} catch (Exception ex) {

			}
		}
	};

	/**
	 * Background thread for one check-in: it calls the places client and signals the given handler
	 * once the reply fields are stored.
	 */
	public class checkin extends Thread {
		Handler mHandler;

		checkin(Handler h) {
			mHandler = h;
		}

		public void run() {
			// The user's text goes to the server only with status updates on and non-empty text;
			// otherwise null is sent.
			String msgtext = null;

			if (buschfunk) {
				msgtext = messageBox.getText().toString();

				if (msgtext.length() == 0)
					msgtext = null;
			}

			ArrayList<String> response = myClient.check_in(LocationID, msgtext);
			// The first reply entry is the status text; a second, if present, is the page URL to
			// open.
			CheckInState = response.get(0);

			if (response.size() == 2) {
				CheckInUrl = response.get(1);
			}

			Message msg = mHandler.obtainMessage();
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Items are handed to ArrayAdapter only through add(), which sets getCount, while getView
	 * reads from the shared items list by position.
	 */
	public class FTItemAdapter extends ArrayAdapter<FtItem> {
		private ArrayList<FtItem> items;

		public FTItemAdapter(Context context, int textViewResourceId, ArrayList<FtItem> items) {
			// The base adapter starts empty; the list passed here is kept only for getView.
			super(context, textViewResourceId);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not reused; when items is
			// empty the passed view is returned unchanged.
			View v = convertView;
			if (items.size() != 0) {

				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.ft_item_view, null);
				FtItem o = items.get(position);
				if (o != null) {
					ImageView avatar = (ImageView) v.findViewById(R.id.avatar);
					TextView title = (TextView) v.findViewById(R.id.title);
					TextView text = (TextView) v.findViewById(R.id.text);
					
					if (avatar != null) {
						avatar.setImageBitmap(o.getItem());
					}
					if (title != null) {
						title.setText(o.getTitle());
					}
					if (text != null) {
						text.setText(o.getText());
					}
				}
			}
			return v;
		}
	}

	/**
	 * Sets a ListView's height from its item count so it shows every row without scrolling itself.
	 */
	public class ListViewUtility {
		public void setListViewHeightBasedOnChildren(ListView listView) {
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter == null) {
				return;
			}

			// every item is assumed to be 110 pixels high
			int totalHeight = 0;
			// With 3 items and a 2-pixel divider the height is 3 * 110 + 2 * 2 = 334 pixels.
			for (int i = 0; i < listAdapter.getCount(); i++) {
				totalHeight += 110;
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			listView.setLayoutParams(params);
			listView.requestLayout();
		}
	}

	/**
	 * Closes the open dialog and stops the spinner before switching to ErrorActivity.
	 */
	public void show_error(String errorMessage) {

		if (myDialog != null)
			myDialog.dismiss();

		refreshButton.setLoading(false);
		refreshButton.setVisibility(View.INVISIBLE);

		Resources resources = getResources();

		String reason;
		// The reason text depends on whether Utils reports a connection, and it fills the second
		// slot of the template after the message.
		if (Utils.isInternetConnectionAvailable(this)) {
			reason = resources.getString(R.string.error_places_no_connection);
		} else {
			reason = resources.getString(R.string.error_rpc_no_internet);
		}

		// FLAG_ACTIVITY_NEW_TASK is set on the intent, and it is started only while
		// ApplicationState reports the app as running; any exception from starting it is ignored.
		Intent i = new Intent(this, ErrorActivity.class);
		i.putExtra("error_message", String.format(resources.getString(R.string.error_rpc_template), errorMessage, reason));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (ApplicationState.isRunning()) {
			try {
				startActivity(i);
			} catch (Exception e) {
				// ignored
			}
		}
	}

	/**
	 * The back key walks web history while goback is set, returns from a web page to the details,
	 * and leaves the activity only from the details screen; other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle key presses like the back button
		boolean back = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (goback) {
				webView.goBack();
			} else {
				if (mainView.getVisibility() == View.VISIBLE) {
					back = super.onKeyDown(keyCode, event);
				} else {
					displayMainView();
				}
			}
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

	// Returns the picID to the String category
	public int getIMageForCategory(String category) {
		// Maps the category names as written to their drawables; any other name, e.g. "Museums",
		// gets the default icon.
		return category.equals("Restaurants") ? R.drawable.restaurant
				: category.equals("Business") ? R.drawable.business : category.equals("Caf\u00e9s & Coffee Shops") ? R.drawable.cafe : category
						.equals("Clubs") ? R.drawable.club : category.equals("Education") ? R.drawable.education : category
						.equals("Essen & Trinken") ? R.drawable.fastfood
						: category.equals("Freizeit & Ausfl\u00fcge") ? R.drawable.holiday : category.equals("nightlife") ? R.drawable.nightlife
								: category.equals("Bars & Kneipen") ? R.drawable.pubs_and_bars : category.equals("Shopping") ? R.drawable.shopping
										: category.equals("Fitness Studios") ? R.drawable.sport
												: category.equals("Verkehrsmittel") ? R.drawable.transportation
														: category.equals("Virtual Locations") ? R.drawable.virtuelle_location : R.drawable.location_default;
	}

	/**
	 * Activatable hooks and setLoading intentionally do nothing here.
	 */
	public void onActivate(boolean animate) {

	}

	public void onDeactivate() {

	}

	public void setLoading(boolean loading) {

	}

}
