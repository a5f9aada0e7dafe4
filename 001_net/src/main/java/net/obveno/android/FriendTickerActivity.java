/*
 * Shows places around the device's position in a list with a header and footer, pages through them
 * from a PlacesClient, and hosts a second tab that shows a user-specific items page in a WebView.
 * onCreate wires the views, asks for a position through load_places, and starts a check_user
 * thread whose handler decides the guest state and enables the items tab. A position fix from
 * myLocationCallback starts getPlaces, which fetches on a worker thread, appends FtPoiItem rows to
 * placesinfo, and posts updatePlacesList to the main thread to refill the adapter. The flags
 * loading, loadmore and getposition, with offset, keep scrolling, refresh and search from starting
 * a second fetch or position request while one is pending.
 */
package net.obveno.android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.MailTo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import net.obveno.android.dialogs.InformationDialog;
import net.obveno.android.dialogs.LocationProviderDialog;
import net.obveno.android.places.FtPoiItem;
import net.obveno.android.places.LocationCallback;
import net.obveno.android.places.PlacesClient;
import net.obveno.android.places.PlacesLocationManager;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.ApplicationState;
import net.obveno.android.tools.LinearLayoutThatDetectsSoftKeyboard;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.LoadingEmptyFooter;
import net.obveno.android.view.PlacesHeaderFooter;
import net.obveno.android.view.RefreshButton;
import net.obveno.android.view.styled.StyledCompoundButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activatable lets the hosting tab container call onActivate, OnScrollListener drives paging, and
 * the keyboard listener hides the tab bar while typing.
 */
public class FriendTickerActivity extends LoadingActivity implements Activatable, OnScrollListener, LinearLayoutThatDetectsSoftKeyboard.Listener {
	private static final String TAG = FriendTickerActivity.class.getSimpleName();
	public static final String EXTRA_GUEST_USER = "guest_user";
	
	private ListView Places;
	private LoadingEmptyFooter footerView;
	private PlacesHeaderFooter headerView;
	private EditText searchText;
	private RefreshButton refreshButton;
	private Location currentLocation;
	private FTAdapter m_adapter;
	/**
	 * Last array returned by the client; written on the worker thread in getPlaces and read
	 * afterwards on the main thread in updatePlacesList.
	 */
	private JSONArray locations;
	/**
	 * Reset on each new search; only updateSearchPlacesList puts places into it.
	 */
	private JSONArray locationsBuffer;
	/**
	 * Items page address, taken from the second UserState entry when it is not empty.
	 */
	private String ItemUrl;
	private WebView tab_items;
	private LinearLayout tabbar;
	private LinearLayout tab_in_range;
	/**
	 * Result of checkUser: entry 0 containing "true" means guest, entry 1 is the items URL or
	 * empty.
	 */
	private ArrayList<String> UserState;
	private StyledCompoundButton btnItems;
	private StyledCompoundButton btnInRange;
	
	private LocationProviderDialog locationDialog;
	private final Handler mHandler = new Handler();
	/**
	 * Rows built by getPlaces; the adapter copies them in updatePlacesList, and FTAdapter.getView
	 * reads them by position.
	 */
	private ArrayList<FtPoiItem> placesinfo;
	private PlacesClient myClient;
	private PlacesLocationManager locationManager;
	/**
	 * Index of the first new row in the client's result; onScroll raises it by 10 per page.
	 */
	private int offset = 0;
	/**
	 * Page size, sent to the client as a string.
	 */
	private int max = 10;
	/**
	 * True from the start of getPlaces until updatePlacesList finishes; blocks a second fetch from
	 * onScroll or onSuccess.
	 */
	private boolean loading = false;
	/**
	 * Lets onScroll request the next page; cleared when a fetch brings no new rows or fails.
	 */
	private boolean loadmore = false;
	/**
	 * True while searchPositions waits for a fix; the location callback clears it.
	 */
	private boolean getposition = false;
	private boolean voicesearch = false;
	/**
	 * Set by ScreenReceiver; onActivate keeps the footer and search text when the tab comes back
	 * after the screen was off.
	 */
	private boolean isScreenOff;
	/**
	 * Starts as guest until the user check answers otherwise.
	 */
	private boolean guest_user = true;
	/**
	 * Set when a watched resource loads; read and cleared in onPageFinished.
	 */
	private boolean register = false;
	/**
	 * Chooses what the back key does: step back in the web view, or return to the list.
	 */
	private boolean goback = true;
	
	LinearLayoutThatDetectsSoftKeyboard main_layout;
	boolean enter = false;
	private String text;
	/**
	 * Address lines from the last fix; entry 0 goes to the header and the whole array goes to the
	 * add-place intent.
	 */
	private String[] address;
	/**
	 * Taken from the first fetched place that has "views"; once set, places are fetched in
	 * non-guest mode and the header's info item opens it.
	 */
	private String registerUrl;
	/**
	 * Set only after a successful user check; until then list clicks are ignored.
	 */
	private boolean ftuser = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.friendticker_activity);
        // The layout reports keyboard visibility to onSoftKeyboardShown.
        main_layout = (LinearLayoutThatDetectsSoftKeyboard)findViewById(R.id.friendticker_main);
        main_layout.setListener(this);
        tab_in_range = (LinearLayout)findViewById(R.id.tab_in_range);
        // Looks up tab_items and, on compatible devices, configures it, so the header and tab
        // handlers below can use it.
        setup_webview();
        tabbar = (LinearLayout)findViewById(R.id.tabbar);
		refreshButton = (RefreshButton)findViewById(R.id.refresh);
		// The spinner runs from the start; a list update or a failed position request stops it.
		refreshButton.setLoading(true);
		refreshButton.setOnRefreshClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchPositions();
			}
		});
		
		Places = (ListView)findViewById(android.R.id.list);
		Places.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				// Position 0 is the header, and clicks before the user check succeeds are ignored.
				if (arg2 > 0 && ftuser) {
					//hide the keyboard if the user clicks on an item and uses the search field
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				    
					// position 0 is the header view
					FtPoiItem item = m_adapter.getItem(arg2 - 1);
					String place_string = item.getJson();
					//open the ticker for the selected place
					if (place_string != null) {
						// The ticker intent carries the place's JSON and the current guest flag.
						Intent i = Utils.getMainTabSwitchToTickerIntent(new Settings(FriendTickerActivity.this).getOmnitureUserID(),place_string,guest_user);
						startActivity(i);
					}
				}				
			}
		});
		
		searchText = (EditText)findViewById(R.id.search_text);
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Kept disabled until updatePlacesList enables it after the first fetch.
		searchText.setEnabled(false);
		
		footerView = new LoadingEmptyFooter(this);
		// Reads currentLocation, which onSuccess sets; this button is made visible in
		// updatePlacesList after a fetch that followed a position fix.
		footerView.addPlace.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String txt=searchText.getText().toString(); 
				startActivity(Utils.getMainTabSwitchToTickerAddIntent(txt, currentLocation.getLatitude(),
						currentLocation.getLongitude(), address,guest_user));
			}
		});
		
		headerView = new PlacesHeaderFooter(this);
		headerView.itemInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Utils.isFtWebViewCompatible()) {
					// registerUrl stays null until a fetched place supplies it, so a tap before
					// that does nothing.
					if (registerUrl != null) {
						tab_items.clearView();
						tab_items.loadUrl(registerUrl);
						// Hides the tab bar and list, then shows the web view full size with the
						// spinner off; onPageFinished or the back key leads back.
						tabbar.setVisibility(View.GONE);
						tab_in_range.setVisibility(View.GONE);
						tab_items.setVisibility(View.VISIBLE);
						refreshButton.setVisibility(View.INVISIBLE);
						refreshButton.setLoading(false);
					}
				}
				
				else {
					InformationDialog tooOld = new InformationDialog(FriendTickerActivity.this, getResources()
							.getString(R.string.info));
					tooOld.show();
					tooOld.set_message(getResources().getString(R.string.os_too_old));
					tooOld.set_button_text(getResources().getString(R.string.dialog_close));
				}
			}
		});

		searchText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Reset for each event so an earlier Enter does not carry over.
				enter = false;
			    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
			    	enter = true;
			    }
			    if(event!=null){
			        // Any key-down event or the Enter key counts as submitting, besides the search
			        // and done IME actions.
			        if(event.getAction()==KeyEvent.ACTION_DOWN||event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
			        	enter = true;
			        }
			    }
			    
			    if (enter) {
			    	tabbar.setVisibility(View.VISIBLE);
			    	text = searchText.getText().toString(  );
				    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				    
				    // Input containing any of these characters is rejected: for example "a;b"
				    // shows the error dialog and no search starts; the event is still consumed.
				    String filter[] = {"§","$",";","%","§","€","$"};
				    boolean special_char = false;
				    for(String s : filter) {
				        if (text.contains(s)) {
				        	special_char = true;
				        }
				    }
				    
				    if (special_char) {
				    	InformationDialog info = new InformationDialog(FriendTickerActivity.this, getResources().getString(R.string.info));
				    	info.show();
				    	info.set_message(getResources().getString(R.string.error_special_character));
				    	return true;
				    }
				    else {
					    searchPositions();
					    return true;
				    }
			    }
			    return false;
			}
		});
		
		searchText.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {	    			    	
				String stext=searchText.getText().toString();
		    	if(stext.length()>0){
				}
		    }

			 public void beforeTextChanged(CharSequence s, int start, 
			            int count, int after){}

			 public void onTextChanged(CharSequence s, int start, 
			            int before, int count){}
		});
		
		// Header and footer are added before setAdapter below; the header takes list position 0,
		// and the footer is not selectable, so taps on it are not reported as item clicks.
		Places.addHeaderView(headerView);
		Places.addFooterView(footerView, null, false);
		Places.setOnScrollListener(this);
		
		// The yes button opens the app's settings tab when places location is disabled in the app,
		// otherwise the system location settings; any other button switches to the home tab.
		locationDialog = new LocationProviderDialog(this, new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.btn_yes) {
					Settings settings = new Settings(FriendTickerActivity.this);

					if (settings.getPlacesLocation() == Settings.PLACES_LOCATION_DISABLED) {
						startActivity(Utils.getTabSwitchIntent("settings"));
					}
					else {
						Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				}
				else {
					startActivity(Utils.getTabSwitchIntent("home"));
				}
			}
		});
		
		// An empty adapter is set first so the list has one until a fetch fills it.
		placesinfo = new ArrayList<FtPoiItem>();
		m_adapter = new FTAdapter(this, R.layout.places_list_item, placesinfo);
		Places.setAdapter(m_adapter);
		
		// Starts the first position request; the fetch follows from the location callback.
		load_places();
		
		setup_webview();
		
		Settings settings = new Settings(this);
		// The reverse-geocoding notice is shown once; storing 1 skips it on later creates.
		if (settings.getPlacesGeocoding()!=1) {
	    	InformationDialog info = new InformationDialog(this, getResources().getString(R.string.info));
	    	info.show();
	    	info.set_message(getResources().getString(R.string.ticker_reverse_geocoding));
	    	settings.setPlacesGeocoding(1);
		}
		
		setupTabbar();
		// The receiver registers itself with this activity in its constructor.
		new ScreenReceiver();		
		// myClient has to exist before the check_user thread runs, since run calls it.
		myClient = new PlacesClient(this,new Settings(this).getOmnitureUserID());
		new check_user(check_userHandler).start();
	}
	
	/**
	 * Makes the two tab buttons act as a toggle between the list tab and the items web page.
	 */
	private void setupTabbar() {
		btnInRange = (StyledCompoundButton)findViewById(R.id.in_range_button);
		btnItems = (StyledCompoundButton)findViewById(R.id.items_button);
		
		btnInRange.setOnClickListener(new OnClickListener() {
			public void onClick(View paramAnonymousView) {
				btnInRange.setChecked(true);
				btnItems.setChecked(false);
				tab_in_range.setVisibility(View.VISIBLE);
				tab_items.setVisibility(View.GONE);
				refreshButton.setVisibility(View.VISIBLE);
			}
		});
		
		btnItems.setOnClickListener(new OnClickListener() {
			public void onClick(View paramAnonymousView) {
				if (Utils.isFtWebViewCompatible()) {
					tab_items.clearView();
					// ItemUrl is set by check_userHandler, and btnItems stays disabled until that
					// handler finds an items URL.
					tab_items.loadUrl(ItemUrl);
					tab_items.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
					btnInRange.setChecked(false);
					btnItems.setChecked(true);
					tab_in_range.setVisibility(View.GONE);
					tab_items.setVisibility(View.VISIBLE);
					refreshButton.setVisibility(View.INVISIBLE);
				}
				else {
					InformationDialog tooOld = new InformationDialog(FriendTickerActivity.this, getResources()
							.getString(R.string.info));
					tooOld.show();
					tooOld.set_message(getResources().getString(R.string.os_too_old));
					tooOld.set_button_text(getResources().getString(R.string.dialog_close));
					btnItems.setChecked(false);
					btnInRange.setChecked(true);
				}
			}
		});
		
		// Selects the list tab at start; the items tab waits for the user check.
		btnInRange.performClick();
		btnItems.setEnabled(false);
	}

	/**
	 * Runs on the main thread after the check_user thread finishes. Example: ["true", ""] makes
	 * the user a guest with the ad shown and leaves the items tab disabled; null or empty state
	 * shows the error screen. A one-element list throws at get(1) after the guest state is set,
	 * the exception is swallowed, and ftuser stays false.
	 */
	final Handler check_userHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        try {        		
    		if(UserState!=null && UserState.size()>0){
    			// Update user info
    			if(UserState.get(0).contains("true")){
    				guest_user=true;
    				headerView.enableAd();
    			}else{
    				guest_user=false;
    				headerView.disableAd();
    			}
    			if(UserState.get(1).length()>0){
    				// The user has items so enable the items tab
    				btnItems.setEnabled(true);
    				ItemUrl= UserState.get(1);
    			}
    			ftuser=true;
        	} else {
        		show_error(getResources().getString(R.string.error_places_no_connection));
        	}
        } catch (Exception ex) {}
        }
	};

	/**
	 * Calls checkUser off the main thread, stores the result in UserState, then sends an empty
	 * message so the handler reads it.
	 */
	public class check_user extends Thread {
		Handler mHandler;

		check_user(Handler h) {
			mHandler = h; 
		}
		public void run() {
			UserState =myClient.checkUser();
			Message msg = mHandler.obtainMessage();
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs only on compatible devices: turns on JavaScript, disables the cache, and installs
	 * clients that track page flow, back behaviour and the spinner.
	 */
	@SuppressLint("SetJavaScriptEnabled") 
	public void setup_webview() {
		tab_items = (WebView)findViewById(R.id.tab_items);
		if (Utils.isFtWebViewCompatible()) {
			
			tab_items.getSettings().setJavaScriptEnabled(true);
			tab_items.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
						
			tab_items.setWebViewClient(new WebViewClient() {
		        @Override
		        public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        }
		        
		        @Override
		        public void onPageFinished(WebView view, String url) {
		        	// On an accepted page history is cleared; if a watched resource loaded during
		        	// this flow the ticker card opens, otherwise the list tab returns.
		        	if(url.contains("accepted=1")){
		        		tab_items.clearHistory();
		        		if (register) {
		        			startActivity(Utils.getMainTabSwitchToTickerCardIntent());
		        		}
		        		else {
		        			disaplayMainView();
		        		}
		        	}
		        	else if(url.contains("cancel=1")){
		        		disaplayMainView();
		        	}
		        	else if(url.contains("show_agb/?") || url.contains("#items/?")){
		        		tab_items.clearHistory();
		        		goback = false;
		        	}
		        	else {
		        		goback = true;
		        	}
		        	// Every finished page hides the spinner and clears register.
		        	refreshButton.setVisibility(View.INVISIBLE);
		        	refreshButton.setLoading(false);
		        	register = false;
		        }
		        
		        @Override
		        public void onLoadResource(WebView view, String url) {
		        	// When either of these two resource URLs loads, history is cleared and
		        	// register is set, so a following accepted page opens the ticker card.
		        	if(url.contains("friendticker.com/api/v4/users/accept_terms") || url.contains("friendticker.com/mobileclient/images/high/loader2.gif")) {
		        		tab_items.clearHistory();
		        		register = true;
		        	}
		        }
		        
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// mailto links become a send intent filled with recipient, subject, cc and
					// body, and the page reloads; any other URL loads in the same web view, and
					// returning true keeps navigation inside it.
					if (url.startsWith("mailto:")) {
						
						
						MailTo mt = MailTo.parse(url);
	                    Intent i = new Intent(Intent.ACTION_SEND);
	                    i.setType("text/plain");
	                    i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
	                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
	                    i.putExtra(Intent.EXTRA_CC, mt.getCc());
	                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());	                    
	                    startActivity(i);
	                    view.reload();
					}
					else {
					    view.loadUrl(url);
						
					}
					return true;
				}
			});	
			
			tab_items.setWebChromeClient(new WebChromeClient() {
				
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// Progress at or below 10 shows the spinner. Above 90 it is hidden only while
					// the list tab is gone; for example progress 95 with the list visible leaves
					// the button showing, since the list uses it too.
					if (progress <= 10) {
						if (refreshButton.getVisibility() == View.INVISIBLE) {
							refreshButton.setVisibility(View.VISIBLE);
							refreshButton.setLoading(true);
						}
					}
					if (progress > 90 && tab_in_range.getVisibility() == View.GONE) {
						if (refreshButton.getVisibility() == View.VISIBLE) {
							refreshButton.setVisibility(View.INVISIBLE);
							refreshButton.setLoading(false);
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onActivate(boolean isGoingBack) {
		if (tab_in_range.getVisibility() == View.GONE) {
			disaplayMainView();
		}
		boolean check_user = new Settings(this).getCheckFtUser();
		if (check_user) {
			new check_user(check_userHandler).start();
			// The flag is cleared so the next activation does not check again.
			new Settings(this).setCheckFtUser(false);
		}
		// After a screen-off the search text and footer are kept; otherwise they are reset.
		if (!isScreenOff) {
			footerView.setVisibility(View.GONE);
			searchText.setText("");
		}
		footerView.addPlace.setChecked(true);
		refreshButton.setVisibility(View.VISIBLE);
		Settings settings = new Settings(this);
		if (settings.getPlacesLocation() == Settings.PLACES_LOCATION_ENABLED) {
			if (myClient == null) {
				myClient = new PlacesClient(this,new Settings(this).getOmnitureUserID());
			}
			locationManager = new PlacesLocationManager(this);			
			if (locationManager.isProviderAvailable()) {
				if (!voicesearch) {
				}
			}
			else {
				// Without a location provider the list is emptied, paging stops, and the dialog
				// points to the system location settings.
				loadmore = false;
				placesinfo = new ArrayList<FtPoiItem>();
				m_adapter = new FTAdapter(this, R.layout.places_list_item, placesinfo);
				Places.setAdapter(m_adapter);
				m_adapter.notifyDataSetChanged();
				showLocationSettingsDialog(getResources().getString(R.string.ticker_no_position_settings));
			}
		}
		else {
			// With places location not enabled in the app, the list is emptied the same way and
			// the dialog points to the in-app setting.
			loadmore = false;
			placesinfo = new ArrayList<FtPoiItem>();
			m_adapter = new FTAdapter(this, R.layout.places_list_item, placesinfo);
			Places.setAdapter(m_adapter);
			m_adapter.notifyDataSetChanged();
			showLocationSettingsDialog(getResources().getString(R.string.ticker_no_position_in_app_settings));
		}

	}

	/**
	 * Resets paging and the client, disables search, shows the searching state, requests location
	 * updates, and swaps in an empty adapter; the callback then starts the fetch. If the location
	 * setting is neither enabled nor disabled, nothing is requested and no dialog shows.
	 */
	public void load_places() {		
		Settings settings = new Settings(this);
		if (settings.getPlacesLocation() == Settings.PLACES_LOCATION_ENABLED) {
			if (myClient == null) {
				myClient = new PlacesClient(this,new Settings(this).getOmnitureUserID());
			}
			locationManager = new PlacesLocationManager(this);			
			if (locationManager.isProviderAvailable()) {
				offset = 0;
				myClient.reset();
				loadmore = false;
				locationsBuffer = new JSONArray();
				searchText.setText("");
				searchText.setEnabled(false);
				footerView.setLoadingText(R.string.search_position);
				footerView.setLoading(true);
				footerView.addPlace.setVisibility(View.INVISIBLE);
				refreshButton.setLoading(true);
				headerView.setAddress(getResources().getString(R.string.search_position));
				locationManager.requestLocationUpdates(myLocationCallback);
				placesinfo = new ArrayList<FtPoiItem>();
				m_adapter = new FTAdapter(this, R.layout.places_list_item, placesinfo);
				Places.setAdapter(m_adapter);
				m_adapter.notifyDataSetChanged();
			}
			else {
				showLocationSettingsDialog(getResources().getString(R.string.ticker_no_position_settings));	
			}
		}
		if (settings.getPlacesLocation() == Settings.PLACES_LOCATION_DISABLED) {
			showLocationSettingsDialog(getResources().getString(R.string.ticker_no_position_in_app_settings));
		}
		voicesearch = false;
	}
	
	@Override
	public void onDeactivate() {}
	
	@Override
	public void setLoading(boolean isLoading) {}
	
	/**
	 * Builds the error text from the template with the given message and a reason chosen by
	 * connectivity, then opens ErrorActivity only while ApplicationState reports running; a
	 * failing start is ignored.
	 */
	public void show_error(String errorMessage) {
		Resources r = getResources();
		String reason;
		if (Utils.isInternetConnectionAvailable(this)) {
			reason = r.getString(R.string.error_places_no_connection);
		} else {
			reason = r.getString(R.string.error_rpc_no_internet);
		}
		Intent i = new Intent(this, ErrorActivity.class);
		i.putExtra(
				"error_message",
				String.format(r.getString(R.string.error_rpc_template),
						errorMessage, reason));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (ApplicationState.isRunning()) {
			try {
				startActivity(i);
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * getposition makes repeated taps do nothing while a fix is pending. locationManager must
	 * already be set by onActivate or load_places.
	 */
	public void searchPositions() {
		if (!getposition) {
			searchText.setEnabled(false);
			getposition = true;
			footerView.setLoadingText(R.string.search_position);
			footerView.setLoading(true);
			footerView.setVisibility(View.VISIBLE);
			footerView.addPlace.setVisibility(View.INVISIBLE);
			refreshButton.setLoading(true);
			headerView.setAddress(getResources().getString(R.string.search_position));
			locationManager.requestLocationUpdates(myLocationCallback);
			// Clears the shared row list, so the new adapter starts empty.
			placesinfo.clear();
			m_adapter = new FTAdapter(this, R.layout.places_list_item, placesinfo);
			Places.setAdapter(m_adapter);
			m_adapter.notifyDataSetChanged();
			loadmore = false;
		}
	}
	
	/**
	 * Receives position results; on success it starts the first page fetch unless one is already
	 * loading, and in every case it clears getposition on success or null location.
	 */
	private LocationCallback<Object> myLocationCallback = new LocationCallback<Object>() {
		
		@Override
		public void onServiceException(String message) {
			// No fix: the footer shows the empty text and the spinner stops.
			footerView.setEmptyText(R.string.no_position);
			headerView.setAddress("");
			footerView.setLoading(false);
			footerView.setEmpty(true);
			refreshButton.setLoading(false);
			getposition = false;
		}
		
		@Override
		public void onSuccess(Location location, String[] address) {
			if (location != null) {
				FriendTickerActivity.this.address = address;
				currentLocation = location;
				// address must have at least one entry here.
				headerView.setAddress(address[0]);
				if (!loading) {
					loading = true;
					loadmore = true;
					myClient.reset();
					// A new position restarts paging from the first page of 10.
					offset = 0;
					max = 10;
					footerView.setLoadingText(R.string.loading);
					footerView.setLoading(true);
					footerView.setEmpty(false);
					getPlaces();	
				}
			}
			else {
				footerView.setEmptyText(R.string.no_position);
				footerView.setLoading(false);
				footerView.setEmpty(true);
				refreshButton.setLoading(false);
				
			}
			
			getposition = false;
		}
	};
	
	/**
	 * Cleans the query, then fetches on a worker thread and builds rows from the index offset
	 * onward, posting updatePlacesList to the main thread when done.
	 */
	protected void getPlaces() {
		loading = true;
		text = searchText.getText().toString();

	    // Strips these characters instead of rejecting them: for example "Cafe&Bar" becomes
	    // "CafeBar", which is written back to the field.
	    String filter[] = {"§","$",";","%","&","€","$","}","{","\n"};

	    for(String s : filter) {
	    	text = text.replace(s, "");
	    }

	    searchText.setText(text);
	    
    	// An empty query is sent as null.
    	if (text.length()==0) {
    		text = null;
    	}
		searchText.setEnabled(false);
		
		Thread t = new Thread() {
			public void run() {
			double latitude = currentLocation.getLatitude(), longitude = currentLocation
					.getLongitude();
			// get the places of an user 		
			if (guest_user && registerUrl == null) {
				
				//get the guest places
				locations = myClient.getPlaces(offset + "", max + "", latitude, longitude, text, true);
				
			}
			else {
				//get the normal places
				locations = myClient.getPlaces(offset + "", max + "", latitude, longitude, text,false);
				
			}
			
			try {					
				if (locations != null) {
					// Rows before offset were added by earlier pages. Example: offset 10 with 20
					// places adds places 10 to 19; offset 10 with 10 places adds none and stops
					// paging.
					if (offset >= locations.length()) {
						loadmore = false;
					}
					else {
						
						locationsBuffer = new JSONArray();
						
						String housenumber;
						String street;
						String title;
						String distance_in_meters;
						String PicUrl = "";
						for (int i = offset; i < locations.length(); i++) {
							title = "";
							distance_in_meters = "";
							housenumber = "";
							street = "";
							try {
								JSONObject pois = locations.getJSONObject(i);
								if (pois != null) {
									if (pois.has("title")) {
										title = pois.getString("title");
									}
									if (pois.has("distance_in_meters")) {
										distance_in_meters = pois.getString("distance_in_meters");
									}
									// The distance is cut at the decimal point: "123.45" becomes
									// "123", shown as "123 m".
									if (distance_in_meters.contains(".")) {										
										distance_in_meters = distance_in_meters.substring(0, distance_in_meters.indexOf("."));
									}
									int picID = R.drawable.location_default;
									if (pois.has("category")) {
										String picCategory = pois.getString("category");
										picID = getIMageForCategory(picCategory);
									}
					
									// getJSONObject throws when "address" is missing, so that
									// place is skipped by the JSONException catch below.
									JSONObject adresses = pois.getJSONObject("address");			
									if (adresses != null) {
										if (adresses.has("housenumber")) {
											housenumber = adresses.getString("housenumber");
										}
										if (adresses.has("street")) {
											street = adresses.getString("street");
										}
									}
									
									Bitmap ItemPic = null;
									if (pois.has("items")) {
										JSONArray itemsarray = pois.getJSONArray("items");								
										// optJSONObject gives null for an empty items array, so no
										// picture is fetched.
										JSONObject picture = itemsarray.optJSONObject(0);
										if (picture != null && picture.has("pic")) {
											// only download the picture if it differs from the previous one
											if (!PicUrl.equals(picture.getString("pic"))) {
												PicUrl = picture.getString("pic");
												try {
													ItemPic = Utils.getBitmapFromUrl(PicUrl);
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										}
									}
									
									// The first place with "views" sets registerUrl; a missing
									// "register" key throws and skips that place.
									if (registerUrl == null) {
										if (pois.has("views")) {
											JSONObject views = pois.getJSONObject("views");
											registerUrl = views.getString("register");
										}
									}								
									
									FtPoiItem objAll = new FtPoiItem();
									objAll.setAvatarId(picID);
									objAll.setTitle(title);
									objAll.setItem(ItemPic);
									objAll.setPicURL(PicUrl);
									// An empty distance leaves the row's distance unset.
									if (distance_in_meters.length() > 0) {
										objAll.setDist(distance_in_meters + " m");
									}
									// Missing parts stay empty: "Main St" with "5" gives "Main St
									// 5", with neither gives a single space.
									objAll.setStreet(street + " " + housenumber);
									objAll.setJson(pois.toString());
									// Rows are added on the worker thread; the adapter is refilled
									// from this list only on the main thread.
									placesinfo.add(objAll);
								}
								
							} catch (JSONException ex) {
							}
						}
					}
				}
			} catch (Exception ex) {
			}
			// mHandler was created on the main thread, so updatePlacesList runs there.
			mHandler.post(mUpdateResults);
			}
		};
		t.start();
	}
	
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updatePlacesList();
		}
	};
	
	ArrayList<FtPoiItem> placesinfoSearch = new ArrayList<FtPoiItem>();
	
	/**
	 * Re-enables search, sets the footer from the fetch result, then copies placesinfo into the
	 * adapter and clears loading.
	 */
	private void updatePlacesList() {
		try {
			searchText.setEnabled(true);
			
			if (locations != null) {
				// No new rows: with a query the footer offers adding a new place, without one it
				// says no more places and shows a toast.
				if (offset >= locations.length()) {
					loadmore = false;
					if (searchText.getText().toString().length() > 0) {
						footerView.setEmptyText(R.string.ticker_new_place);
						footerView.addPlace.setVisibility(View.VISIBLE);
						footerView.addPlace.setChecked(true);
					} else {
						footerView.setEmptyText(R.string.ticker_no_more_places);
						Toast.makeText(
								FriendTickerActivity.this,R.string.ticker_no_more_places,Toast.LENGTH_LONG).show();
					}					
					footerView.setLoading(false);
					footerView.setEmpty(true);
				} else {
					// New rows came in, so the footer is hidden until the next page.
					footerView.setVisibility(View.INVISIBLE);
					footerView.addPlace.setVisibility(View.INVISIBLE);
				}
				String query = searchText.getText().toString();
				if(query.length()>0){
				}

			} else {
				// A null result means the fetch failed; the footer shows a connection or
				// no-internet message, and only the no-internet case also opens ErrorActivity.
				String reason;
				String errorMessage;				
				Resources r = getResources();
				if (Utils.isInternetConnectionAvailable(this)) {
					reason = r.getString(R.string.error_places_no_connection);
					footerView.setEmptyText(R.string.error_places_no_connection);
				} else {
					reason = r.getString(R.string.error_rpc_no_internet);
					footerView.setEmptyText(R.string.error_rpc_no_internet);
					
					footerView.addPlace.setVisibility(View.INVISIBLE);
					errorMessage = r.getString(R.string.error_action_load_places);
					Intent i = new Intent(this, ErrorActivity.class);
					i.putExtra(
							"error_message",
							String.format(
									r.getString(R.string.error_rpc_template),
									errorMessage, reason));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (ApplicationState.isRunning()) {
						try {
							startActivity(i);
						} catch (Exception ex) {
						}
					}
				}
				loadmore = false;
				footerView.setLoading(false);
				footerView.setEmpty(true);
				
			}
			refreshButton.setLoading(false);
			// The adapter is cleared and refilled so its count matches placesinfo.
			m_adapter.clear();
			for (int i = 0; i < placesinfo.size(); i++) {
				m_adapter.add(placesinfo.get(i));
			}
			m_adapter.notifyDataSetChanged();
			loading = false;
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Filters the places already in locations by title without another fetch, fills
	 * placesinfoSearch and locationsBuffer, stops paging, and puts the matches into the adapter.
	 */
	private void updateSearchPlacesList(String pText) {
		try {
			if (locations != null) {
				String text_capilatize = "";				
				
				if(pText.length()>0){
					// Capitalises the first letter so "cafe" also matches a title holding "Cafe";
					// an empty query matches every title.
					text_capilatize = pText.substring(0,1).toUpperCase()+pText.substring(1);
				}
				
				placesinfoSearch.clear();
				locationsBuffer = new JSONArray();
				String PicUrl = "";
				loadmore = false;
				
				for (int i = 0; i < locations.length(); i++) {
					String title = "";
					String distance_in_meters = "";
					String housenumber = "";
					String street = "";
					Bitmap ItemPic = null;
					try {
						JSONObject pois = locations.getJSONObject(i);
						if (pois != null) {
							if (pois.has("title")) {
								title = pois.getString("title");
								if (title.contains(pText)||title.contains(text_capilatize)||pText.length()==0) {
									if (pois.has("distance_in_meters")) {
										distance_in_meters = pois.getString("distance_in_meters");
									}
									if (distance_in_meters.contains(".")) {
										distance_in_meters = distance_in_meters.substring(0, distance_in_meters.indexOf("."));
									}

									int picID = R.drawable.location_default;
									if (pois.has("category")) {
										String picCategory = pois.getString("category");

										picID = getIMageForCategory(picCategory);

									}
									JSONObject adresses = pois.getJSONObject("address");
									
									if (adresses != null) {

										if (adresses.has("housenumber")) {
											housenumber = adresses.getString("housenumber");
										}

										if (adresses.has("street")) {
											street = adresses.getString("street");

										}
									}

									if (pois.has("items")) {
										ItemPic = null;
										
										JSONArray itemsarray = pois.getJSONArray("items");
										
										if (itemsarray.length() > 0) {
											
											JSONObject picture = itemsarray.getJSONObject(0);
											if (picture.has("pic")) {
												if (!PicUrl.equals(picture.getString("pic"))) {
													PicUrl = picture.getString("pic");
													// Reads the picture byte by byte into memory and
													// decodes it; any exception drops only this place.
													URL myURL = new URL(PicUrl);

													BufferedInputStream bis = new BufferedInputStream(myURL.openStream(),2048);

													ByteArrayOutputStream bos = new ByteArrayOutputStream();

													int c = 0;

													while (-1 != (c = bis.read())) {
														bos.write((byte) c);
													}

													bis.close();

													byte[] byteArray = bos.toByteArray();
													ItemPic = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
												}
											
											}
										}
									}
									FtPoiItem objAll = new FtPoiItem();

									objAll.setAvatarId(picID);
									objAll.setTitle(title);
									objAll.setItem(ItemPic);
									objAll.setPicURL(PicUrl);
									if (distance_in_meters.length() > 0) {
										objAll.setDist(distance_in_meters+" m");
									}
									objAll.setStreet(street + " " + housenumber);
									objAll.setJson(pois.toString());

									placesinfoSearch.add(objAll);

									locationsBuffer.put(pois);
								}
							}
						}

					} catch (Exception e) {

					}
				}
				m_adapter.clear();
				for (int i = 0; i < placesinfoSearch.size(); i++) {
					m_adapter.add(placesinfoSearch.get(i));
				}
				m_adapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {

		}
	}
	
	 /**
	  * The superclass gets no list; its own storage is filled through add, while getView reads
	  * rows from the list passed here by the same position.
	  */
	 public class FTAdapter extends ArrayAdapter<FtPoiItem> {

			private ArrayList<FtPoiItem> items;

			public FTAdapter(Context context, int textViewResourceId, ArrayList<FtPoiItem> items) {
				super(context, textViewResourceId);
				this.items = items;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				// For a position outside items, convertView is returned unchanged.
				if ((items.size() == 0) || (position >= items.size())) {
					return v;
				}

				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new row is inflated on each call; convertView is not reused.
				v = vi.inflate(R.layout.places_list_item, null);

				FtPoiItem o = items.get(position);
				if (o != null) {
					
					ImageView avatar = (ImageView)v.findViewById(R.id.avatar);
					TextView title = (TextView)v.findViewById(R.id.title);
					TextView dist = (TextView)v.findViewById(R.id.dist);
					TextView street = (TextView)v.findViewById(R.id.street);
					ImageView picture = (ImageView)v.findViewById(R.id.item);						
					// Each view is set only if the layout has it.
					if (avatar != null) {
						avatar.setImageResource(o.getAvatarId());
					}
					
					if (title != null) {
						title.setText(o.getTitle());
					}
					
					if (dist != null) {
						dist.setText(o.getDist());
					}
					
					if (street != null) {
						street.setText(o.getStreet());
					}

					if (picture != null) {
						picture.setImageBitmap(o.getItem());					
					}
				}
				return v;
			}
			
		}
	
	public void showLocationSettingsDialog(String message) {
		locationDialog.show();
		locationDialog.set_message(message);		
	}
	
	/**
	 * Matches exact, case-sensitive category names; for example "restaurants" or an unknown name
	 * gets the default icon.
	 */
	public int getIMageForCategory(String category) {
		if (category.equals("Restaurants")) { 
			return R.drawable.restaurant;
		}
		else if (category.equals("Business")) {
			return R.drawable.business;
		}
		else if (category.equals("Cafés & Coffee Shops")) {
			return R.drawable.cafe;
		}
		else if (category.equals("Clubs")) {
			return R.drawable.club;
		}
		else if (category.equals("Education")) {
			return R.drawable.education;
		}
		else if (category.equals("Essen & Trinken")) {
			return R.drawable.fastfood;
		}
		else if (category.equals("Freizeit & Ausflüge")) {
			return R.drawable.holiday;
		}
		else if (category.equals("nightlife")) {
			return R.drawable.nightlife;
		}
		else if (category.equals("Bars & Kneipen")) {
			return R.drawable.pubs_and_bars;
		}
		else if (category.equals("Shopping")) {
			return R.drawable.shopping;
		}
		else if (category.equals("Fitness Studios")) {
			return R.drawable.sport;
		}    
		else if (category.equals("Verkehrsmittel")) {
			return R.drawable.transportation;
		}
		else if (category.equals("Virtual Locations")) {
			return R.drawable.virtuelle_location;
		}
		else {
			return R.drawable.location_default;
		}
	}
	
	/**
	 * Back is always consumed: with goback set the web view steps back even when the list tab is
	 * showing, otherwise the list tab is restored; the activity itself is not left through this
	 * key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (goback) {
				tab_items.goBack();
			}
			else {
				disaplayMainView();
			}
			return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Restores the list tab: tab bar and list shown, web view hidden, list button checked.
	 */
	public void disaplayMainView() {
		tabbar.setVisibility(View.VISIBLE);
		tab_in_range.setVisibility(View.VISIBLE);
		tab_items.setVisibility(View.GONE);
		refreshButton.setVisibility(View.VISIBLE);
		btnItems.setChecked(false);
		btnInRange.setChecked(true);
	}
	
	/**
	 * Tracks screen on and off for onActivate; created once in onCreate and registered with this
	 * activity.
	 */
	private class ScreenReceiver extends BroadcastReceiver {

        protected ScreenReceiver() {
        	IntentFilter filter = new IntentFilter();
        	filter.addAction(Intent.ACTION_SCREEN_ON);
        	filter.addAction(Intent.ACTION_SCREEN_OFF);
        	registerReceiver(this, filter);
        }
        
		@Override
		public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                isScreenOff = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {            	
                isScreenOff = false;
            }
		}
	}

	/**
	 * Fires once the footer row is visible. Example: first 5, visible 6, total 11 gives 11 > 10,
	 * so offset goes 0 to 10 and the next page loads; loading blocks repeats until
	 * updatePlacesList.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// load the next page once the end of the list is reached
		if (firstVisibleItem + visibleItemCount > totalItemCount - 1 && !loading && loadmore) {
			footerView.setVisibility(View.VISIBLE);
			loading = true;
			offset = offset + 10;
			refreshButton.setLoading(true);
			getPlaces();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	/**
	 * On the list tab the tab bar is hidden while the keyboard is up and shown again when it
	 * closes; on the web tab nothing changes.
	 */
	@Override
	public void onSoftKeyboardShown(boolean isShowing) {	
		if (tab_in_range.getVisibility() == View.VISIBLE) {
			if (!isShowing) {
				if (tabbar.getVisibility() == View.GONE) {
					tabbar.setVisibility(View.VISIBLE);
				}
			} else {
				if (tabbar.getVisibility() == View.VISIBLE) {
					tabbar.setVisibility(View.GONE);
				}
			}
		}
	}
}
