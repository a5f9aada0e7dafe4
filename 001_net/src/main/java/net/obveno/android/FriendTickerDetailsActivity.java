/*
 * Shows one place, read from a JSON intent extra, and lets the user check in there with an
 * optional status message that can be forwarded to Twitter. It also lists the place's items and
 * shows the three legal pages and registration or item pages in an embedded WebView. onCreate and
 * onNewIntent wire or reset the views and call getdata, whose background thread parses the place,
 * fetches items and legal texts, and posts mUpdateResults back to the UI thread. The check-in
 * button starts a checkin thread whose result reaches checkinHandler, which may post a status
 * update through sendFeed. The main view and the WebView take turns on screen, and the goback and
 * register flags link the WebView callbacks to the back key.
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
import android.view.View.OnClickListener;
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
 * Extends LoadingActivity and implements Activatable, but its onActivate, onDeactivate and
 * setLoading bodies are empty, so those calls have no effect here.
 */
public class FriendTickerDetailsActivity extends LoadingActivity implements Activatable
{
	/**
	 * These extra keys are what callers put into the launching intent; only EXTRA_USERID,
	 * EXTRA_PLACE and EXTRA_GUEST_USER are read in this class.
	 */
	public static final String EXTRA_LATITUDE = "latitude";
	public static final String EXTRA_LONGITUDE = "longitude";
	public static final String EXTRA_USERID = "userID";
	public static final String EXTRA_PLACE = "place";
	public static final String EXTRA_GUEST_USER = "guest_user";
	private static final String TAG = FriendTickerDetailsActivity.class.getSimpleName();

	//main
	private WebView webView;
	private View mainView;
	private CustomStyledRelativeLayout items_header;
	private CustomStyledRelativeLayout customHeader;
	private CustomStyledRelativeLayout registerAd;
	private TextView headerText;
	private TextView title;
	private TextView street;
	private TextView dist;
	/**
	 * Holds the legal texts from PlacesClient.getEULA: index 0 feeds the Impressum page, 1 the AGB
	 * page and 2 the Datenschutz page. It is fetched only while null, so it survives onNewIntent.
	 */
	private String[] eula;
	private ImageView categoryImage;
	private ImageView twitter_off;
	private ImageView twitter_on;
	private ImageView busch_funk_off;
	private ImageView busch_funk_on;
	private StyledCompoundButton CheckIn;
    private TextView letters_left;
	private EditText messageBox;
	private RefreshButton refreshButton;
	private InformationDialog myDialog;
	/**
	 * True while the status broadcast is on. The check-in thread then sends the typed text, and
	 * the success handler posts a feed entry.
	 */
	private boolean buschfunk = true;
	/**
	 * Passed as the tweet flag to sendFeed. It can only become true when twitter_account was set
	 * by the profile lookup.
	 */
	private boolean twitter = false;
	/**
	 * Set asynchronously by setTweetStatus. Until the profile arrives, it stays false and the
	 * Twitter toggle shows the hint dialog.
	 */
	private boolean twitter_account = false;
	/**
	 * Character budget for the typed text. It is 95 with the broadcast off, and 95 minus the
	 * length of preMessageText once the busch_funk_on handler has run.
	 */
	private int maxLenght = 95;
	private PlacesClient myClient;
	
	//items
	private ListView Items;
	/**
	 * Filled by the background thread in getdata and copied into m_adapter on the UI thread. It
	 * stays index-aligned with ItemUrls.
	 */
	private ArrayList<FtItem> items;
	private FTItemAdapter m_adapter; 
	
	//registerUrl
	private String registerUrl;
	
	private JSONArray FTitems;
	/**
	 * Created as a field initializer on the UI thread, so runnables posted to it from the getdata
	 * thread run on the UI thread.
	 */
	private final Handler mHandler = new Handler();
	private Intent Myintent;
	private String preMessageText;
	private String titleString;
	private String housenumberString;
	private String postcodeString;
	private String streetString;
	private String cityString;
	private String categoryString;
	private String picCategory;
	/**
	 * Fallback icon, kept when the place has no category key.
	 */
	private int picID = R.drawable.location_default;
	private String LocationID;
	private String CheckInState;
	private String CheckInUrl;
	private String lat;
	private String lon;
	private InformationDialog ftmap;
	/**
	 * Set by onLoadResource when a terms-acceptance resource loads. onPageFinished reads it to
	 * choose between opening the ticker card tab and returning to the main view, then clears it.
	 */
	boolean register= false;
	/**
	 * When true, the back key steps back in the WebView history instead of leaving the web page.
	 */
	boolean goback= false;
	/**
	 * Detail URLs for the listed items, in the same order as items. The list click handler looks a
	 * URL up by row position.
	 */
	private ArrayList<String> ItemUrls = new ArrayList<String>();


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendticker_details_activity);
		mainView=findViewById(R.id.information_main);
		// Hidden until mUpdateResults fills it, so the user never sees empty place fields.
		mainView.setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.title);
		street = (TextView) findViewById(R.id.street);
		dist = (TextView) findViewById(R.id.dist);
		headerText = (TextView) findViewById(R.id.header_text);
		items_header = (CustomStyledRelativeLayout) findViewById(R.id.items_header);
		customHeader = (CustomStyledRelativeLayout) findViewById(R.id.header);
		registerAd = (CustomStyledRelativeLayout) findViewById(R.id.adheader);
		// Opens registerUrl in the WebView. registerUrl is set by getdata, so it is null until the
		// first load has parsed a place with a views.register entry.
		registerAd.setOnClickListener(new View.OnClickListener()
		{	
			public void onClick(View v)
			{
				if (Utils.isFtWebViewCompatible())
				{
					webView.clearView();
					webView.loadUrl(registerUrl);
					displayWebView();
				} else
				{
					InformationDialog tooOld = new InformationDialog(FriendTickerDetailsActivity.this,getResources().getString(R.string.info));
					tooOld.show();
					tooOld.set_message(getResources().getString(R.string.os_too_old));
					tooOld.set_button_text(getResources().getString(R.string.dialog_close));
				}
			}
		});
		categoryImage = (ImageView) findViewById(R.id.avatar);
		twitter_off = (ImageView) findViewById(R.id.twitter_forward_off);
		// With the first onCreate state, twitter_off is hidden and twitter_on is shown. Each
		// handler swaps the two images and sets the twitter flag to match.
		twitter_off.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				twitter_on.setVisibility(View.VISIBLE);
				twitter_off.setVisibility(View.INVISIBLE);
				twitter = false;				
			}
		});	
		twitter_on = (ImageView) findViewById(R.id.twitter_forward_on);
		// Turning Twitter on first forces the broadcast flag back to true. Without a linked
		// account it only shows the hint, and twitter stays false.
		twitter_on.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				busch_funk_off.setVisibility(View.VISIBLE);
				busch_funk_on.setVisibility(View.INVISIBLE);
				buschfunk = true;
				if (twitter_account)
				{
					twitter_off.setVisibility(View.VISIBLE);
					twitter_on.setVisibility(View.INVISIBLE);
					twitter = true;
				} else 
				{
					myDialog = new InformationDialog(FriendTickerDetailsActivity.this,"Hinweis");
					myDialog.show();
					myDialog.set_message(getResources().getString(R.string.ticker_no_twitter));
				}
			}
		});	
		busch_funk_off = (ImageView) findViewById(R.id.busch_funk_off);
		// Turns the broadcast off. The budget then no longer reserves room for the prefix, so it
		// goes back to the full 95 and the button is re-enabled or disabled against it.
		busch_funk_off.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				busch_funk_on.setVisibility(View.VISIBLE);
				busch_funk_off.setVisibility(View.INVISIBLE);
				buschfunk = false;
				twitter_on.setVisibility(View.VISIBLE);
				twitter_off.setVisibility(View.INVISIBLE);
				twitter = false;
				// The counter and the button state are recomputed here because the TextWatcher
				// only runs when the text changes, not when the budget changes.
				maxLenght = 95;
				int lenght = messageBox.getText().toString().length();
				letters_left.setText(lenght+"/"+maxLenght);
				if(lenght>maxLenght)
				{
					letters_left.setTextColor(Color.RED);
					CheckIn.setEnabled(false);
				}else 
				{
					letters_left.setTextColor(Color.GRAY);
					CheckIn.setEnabled(true);
				}
			}
		});
		busch_funk_on = (ImageView) findViewById(R.id.busch_funk_on);
		// Turns the broadcast back on. The prefix text then shares the 95 characters with the
		// typed message.
		busch_funk_on.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0)
			{
				busch_funk_off.setVisibility(View.VISIBLE);
				busch_funk_on.setVisibility(View.INVISIBLE);
				buschfunk = true;
				// Example: for the title "Mensa" the prefix is 11 + 5 + 12 = 28 characters, so the
				// budget becomes 95 - 28 = 67.
				maxLenght = 95-preMessageText.length();
				int lenght = messageBox.getText().toString().length();
				letters_left.setText(lenght+"/"+maxLenght);
				if(lenght>maxLenght)
				{
					letters_left.setTextColor(Color.RED);
					CheckIn.setEnabled(false);
				}else 
				{
					letters_left.setTextColor(Color.GRAY);
					CheckIn.setEnabled(true);
				}
			}
		});
		// Starting state: broadcast on and Twitter off. onNewIntent and a successful check-in
		// restore the same visibility pairs.
		busch_funk_on.setVisibility(View.INVISIBLE);
		twitter_off.setVisibility(View.INVISIBLE);
		refreshButton = (RefreshButton) findViewById(R.id.refresh);
		// The spinner runs until mUpdateResults or a page load hides it.
		refreshButton.setLoading(true);
		BoxItem ImpressumItem = (BoxItem) findViewById(R.id.information_impressum);
		BoxItem AGBItem = (BoxItem) findViewById(R.id.information_terms);
		BoxItem DatenschutzItem = (BoxItem) findViewById(R.id.information_privacy);
		
		// The three legal items show eula[0], eula[1] and eula[2] through loadData. If getEULA has
		// not produced an array, they route to the error screen.
		ImpressumItem.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View arg0)
			{
				if(eula!=null)
				{	
					headerText.setText("Impressum");
					webView.clearView();
					webView.loadData(eula[0], "text/html", "utf-8");
					displayWebView();
				}
				else
				{
					show_error(getResources().getString(R.string.error_loading_information));
				}
			}
		});
		
		Items = (ListView) findViewById(R.id.itemlist);
		// Row position arg2 indexes ItemUrls directly. This relies on getdata adding a URL and an
		// FtItem together for each item it keeps.
		Items.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				if (Utils.isFtWebViewCompatible())
				{
					String ItemUrl = ItemUrls.get(arg2);
					webView.clearView();
					webView.loadUrl(ItemUrl);
					displayWebViewRegistration();
				} else
				{
					InformationDialog tooOld = new InformationDialog(FriendTickerDetailsActivity.this,getResources().getString(R.string.info));
					tooOld.show();
					tooOld.set_message(getResources().getString(R.string.os_too_old));
					tooOld.set_button_text(getResources().getString(R.string.dialog_close));
				}
			}
		});
				
		AGBItem.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View arg0)
			{
				if(eula!=null)
				{
					headerText.setText("AGB");
					webView.clearView();
					webView.loadData(eula[1], "text/html", "utf-8");
					displayWebView();
				}
				else
				{
					show_error(getResources().getString(R.string.error_loading_information));
				}
			}
		});
		DatenschutzItem.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View arg0)
			{
				if(eula!=null)
				{
					headerText.setText("Datenschutz");
					webView.clearView();
					webView.loadData(eula[2], "text/html", "utf-8");
					displayWebView();
				}
				else
				{
					show_error(getResources().getString(R.string.error_loading_information));
				}
			}
		});
		CheckIn = (StyledCompoundButton) findViewById(R.id.btn_check_in);
		// Check-in proceeds when the broadcast is off, or when prefix plus text fits in 95
		// characters; otherwise, with the broadcast on, only a toast appears.
		CheckIn.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View arg0)
			{
				String msgtext = null;
				msgtext= preMessageText+messageBox.getText().toString();
				// Java gives && higher precedence than ||, so this reads as (length <= 95 and
				// broadcast on) or broadcast off.
				if (msgtext.length()<=95 && buschfunk == true|| buschfunk == false) {
					myDialog = new InformationDialog(FriendTickerDetailsActivity.this,"Checkin");
					myDialog.show();
					refreshButton.setVisibility(View.VISIBLE);
					refreshButton.setLoading(true);
					new checkin(checkinHandler).start();
				} else {
					if(buschfunk == true){
						Toast.makeText(FriendTickerDetailsActivity.this,
								getResources().getString(R.string.ticker_text_too_long),
								Toast.LENGTH_LONG).show();
					}
				}
				// The button is put back to checked after every click, so its checked state never
				// toggles.
				CheckIn.setChecked(true);
			}
		});
		CheckIn.setChecked(true);
		letters_left = (TextView) findViewById(R.id.letters_left);
		letters_left.setText("0/"+maxLenght);
		messageBox = (EditText) findViewById(R.id.write_status_update);
		// Each edit recomputes the counter "length/maxLenght", shows it in red and disables the
		// check-in button when the text exceeds the current budget. Example: 70 characters against
		// a budget of 67 gives "70/67" in red.
		messageBox.addTextChangedListener(new TextWatcher()
		{
			
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3)
			{
				int lenght = messageBox.getText().toString().length();
				if(lenght>maxLenght)
				{
					letters_left.setTextColor(Color.RED);
					CheckIn.setEnabled(false);
				}else 
				{
					letters_left.setTextColor(Color.GRAY);
					CheckIn.setEnabled(true);
				}
				letters_left.setText(lenght+"/"+maxLenght);
			}
			
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3)
			{									
			}
			
			public void afterTextChanged(Editable arg0)
			{
			}
		});
		
		// The adapter is bound to an empty list first. Rows appear only after mUpdateResults
		// copies the loaded items into it.
		items = new ArrayList<FtItem>();
		m_adapter = new FTItemAdapter(this, R.layout.ft_item_view, items);
		Items.setAdapter(m_adapter);	
		setup_webview();
		setTweetStatus();		
		// Myintent must be set before getdata, whose thread reads the user ID and place extras
		// from it.
		Myintent = getIntent();	
		getdata();
		// A missing extra defaults to guest, so the registration banner stays visible unless the
		// caller passes false.
		boolean guest_user = Myintent.getBooleanExtra(EXTRA_GUEST_USER,true);
		if (guest_user == false) {
			registerAd.setVisibility(View.GONE);
		}	
		// Shows the map info dialog once, on the first creation only; onNewIntent does not call
		// it.
		getFtMapDialogSettings();	
	}
	/**
	 * Finds the WebView and, only when Utils.isFtWebViewCompatible allows it, enables JavaScript,
	 * turns caching off and installs the page and progress callbacks. Otherwise the WebView is
	 * left without these clients, and the code paths that would show it display the "too old"
	 * dialog instead.
	 */
	public void setup_webview()
	{
		webView = (WebView) findViewById(R.id.ticker_information_webview);
		if (Utils.isFtWebViewCompatible())
		{	
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			// Page-finish handling decides where the WebView leads next: acceptance or cancel URLs
			// return to the app, and other URLs set whether back navigates inside the web history.
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView view, String url)
				{
					// An "accepted=1" page after a terms-acceptance resource opens the ticker card
					// tab. Without that resource, the same URL simply returns to the main view.
					if (url.contains("accepted=1"))
					{
						if(register)
						{
							Intent i = Utils.getMainTabSwitchToTickerCardIntent();
							FriendTickerDetailsActivity.this.startActivity(i);
						}else
						{
						displayMainView();
						}
					}
					else if (url.contains("cancel=1")) {
						displayMainView();
					}
					else if (url.contains("show_agb/?") || url.contains("#items/")
							|| url.contains("#checkins") || url.contains("data:text"))
					{
						// For these pages, the back key closes the web page instead of walking the
						// WebView history.
						goback = false;
					}
					else
					{
						goback = true;
					}
					refreshButton.setVisibility(View.INVISIBLE);
					refreshButton.setLoading(false);
					// Cleared after every finished page, so a register mark only affects the page
					// load during which the resource was seen.
					register = false;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
				}

				@Override
				public void onLoadResource(WebView view,String url)
				{
					// The flag is set only by the two matching URLs; onPageFinished clears it.
					if(url.contains("friendticker.com/api/v4/users/accept_terms") || url.contains("friendticker.com/mobileclient/images/high/loader2.gif"))
					{
						webView.clearHistory();
						register=true;
					}
				}
				
				// Returns true in both branches, so every navigation stays inside this WebView or
				// is handed to a send intent. No URL opens an external browser.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// A mailto link is split by MailTo.parse into recipient, subject, cc and body,
					// which fill an ACTION_SEND intent of type text/plain.
					if(url.startsWith("mailto:"))
					{
						MailTo mt = MailTo.parse(url);
						Intent i = new Intent(Intent.ACTION_SEND);
				    	i.setType("text/plain");
				    	i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() } );
				    	i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
				    	i.putExtra(Intent.EXTRA_CC, mt.getCc ());
				    	i.putExtra(Intent.EXTRA_TEXT, mt.getBody ());
				    	startActivity (i);
				    	// Reloads the current page after handing the mail off.
				    	view.reload();
					}
					else{
						view.loadUrl(url);	
					}

					return true;
				}
			});

			// The spinner is shown when progress is at most 10 and it is hidden. It is hidden
			// after 90 only while the WebView is in front (mainView GONE), so loads behind the
			// main view leave it to mUpdateResults.
			webView.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public void onProgressChanged(WebView view, int progress)
				{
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
	 * The activity is reused for a new place, so every piece of per-place UI state is put back to
	 * its onCreate values. ItemUrls and items are replaced rather than cleared, because the old
	 * getdata thread may still append to the old lists. registerUrl and eula are not reset, so
	 * they keep their first loaded values.
	 */
	protected void onNewIntent(Intent intent) 
	{ 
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
		letters_left.setText("0/"+maxLenght);
		busch_funk_on.setVisibility(View.INVISIBLE);
		busch_funk_off.setVisibility(View.VISIBLE);
		buschfunk = true;
		twitter_on.setVisibility(View.VISIBLE);
		twitter_off.setVisibility(View.INVISIBLE);
		twitter = false;
		// A new adapter is bound to the new items list, because FTItemAdapter reads rows from the
		// list it was built with.
		ItemUrls = new ArrayList<String>();
		items = new ArrayList<FtItem>();
		m_adapter = new FTItemAdapter(this, R.layout.ft_item_view, items);
		Items.setAdapter(m_adapter);
		refreshButton.setVisibility(View.VISIBLE);
		refreshButton.setLoading(true);		
		// Unlike onCreate, the banner is only hidden here, never shown again, so once a non-guest
		// intent arrives it stays gone.
		boolean guest_user = Myintent.getBooleanExtra(EXTRA_GUEST_USER,true);
		if (guest_user == false) {
			registerAd.setVisibility(View.GONE);
		}
		getdata();

	} 
	/**
	 * Uses a persisted Settings flag so the map info dialog appears only while the flag is unset,
	 * then marks it as shown.
	 */
	private void getFtMapDialogSettings()
	{
		Settings settings = new Settings(this);
		if (settings.getFtMapInfo() == Settings.FT_MAP_INFO_UNSET)
		{
			 
			ftmap = new InformationDialog(this,getResources().getString(R.string.info)); 
			ftmap.show();
			ftmap.set_message(getResources().getString(R.string.ticker_map_info));
			settings.setFtMapInfo(Settings.FT_MAP_INFO_SHOWN);
		}
	}
	/**
	 * Runs all network and parsing work on a new thread and shares results through the activity
	 * fields. The UI is touched only through mUpdateResults, posted at the end. Each call starts a
	 * separate thread and makes a new PlacesClient, which the check-in thread later uses.
	 */
	public void getdata()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				String UserID = Myintent.getStringExtra(EXTRA_USERID);
				// myClient is replaced before any network call, so a check-in started after this
				// point uses the new user ID.
				myClient=new PlacesClient(FriendTickerDetailsActivity.this,UserID);
				String place = Myintent.getStringExtra(EXTRA_PLACE);
				try
				{
					// A missing or malformed place extra ends parsing at the failing key. Fields
					// read before that point are kept, and the others stay empty strings.
					// Fields are reset to "" so that mUpdateResults can call length() on them
					// without null checks.
					titleString = "";
					housenumberString = "";
					postcodeString = "";
					streetString = "";
					cityString = "";
					categoryString = "";
					picCategory = "";
					JSONObject Jplace = new JSONObject(place);
					if(Jplace.has("title"))
					{
						titleString = Jplace.getString("title");
					}
					// The prefix is built from whatever title was read, so a place without a title
					// still gets a prefix with an empty name.
					preMessageText = "Hat sich @ "+titleString+" eingecheckt";
					if(Jplace.has("category"))
					{
						categoryString = Jplace.getString("category");					
					}
					if(Jplace.has("id"))
					{
						// LocationID, lat and lon are not among the fields reset above, so a place
						// lacking them keeps the values of the previous place.
						LocationID = Jplace.getString("id");

					}
					if(Jplace.has("category"))
					{
						picCategory = Jplace.getString("category");
						picID = getIMageForCategory(picCategory);

					}
					if(Jplace.has("address"))
					{
						JSONObject address = Jplace.getJSONObject("address");
						if(address.has("housenumber"))
						{
							housenumberString = address.getString("housenumber");
						}
						if(address.has("postcode"))
						{
							postcodeString = address.getString("postcode");
						}
						if(address.has("street"))
						{
							streetString = address.getString("street");
						}
						if(address.has("city"))
						{
							cityString = address.getString("city");
						}
						if(address.has("latitude"))
						{
							lat = address.getString("latitude");
						}
						if(address.has("longitude"))
						{
							lon = address.getString("longitude");
						}
					}
					// registerUrl is read from the first place only. A place without
					// views.register throws here, and the catch below leaves it null for the next
					// call.
					if(registerUrl==null)
					{
						JSONObject item = Jplace.getJSONObject("views");
						registerUrl = item.getString("register");
					}
				}
				catch (JSONException e)
				{
				}
				// Runs even when place parsing failed, with whatever LocationID, lat and lon hold
				// at that point.
				FTitems =myClient.items_for_location(LocationID,lat,lon,"0","10");
				if (FTitems != null) {
					for (int i = 0; i < FTitems.length(); i++)
					{
						try
						{
							JSONObject MyItem = FTitems.getJSONObject(i);
							String Itemtitle = MyItem.getString("title");
							String Itembenefit = MyItem.getString("benefit");
							String url = MyItem.getString("pic");
							JSONObject views = MyItem.getJSONObject("views");
							// The URL is added only after every required key has been read, and
							// nothing after it can throw JSONException. So an item with a missing
							// key is skipped entirely, and ItemUrls stays aligned with items.
							ItemUrls.add(views.getString("details"));
							Bitmap bmp = null;
							try {
								// A failed image download keeps the entry, with a null bitmap.
								bmp = Utils.getBitmapFromUrl(url);
							} catch (IOException e) {
							}
							FtItem entry = new FtItem();
							entry.setItem(bmp);
							entry.setTitle(Itemtitle);
							entry.setText(Itembenefit);
							items.add(entry);
						}
						catch (JSONException e)
						{
						}
					}
				}
				// Legal texts are fetched once per activity instance; later loads reuse them.
				if(eula==null)
				{
					eula = myClient.getEULA();
				}
				// Hands control back to the UI thread. mUpdateResults then reads the fields
				// written above.
				mHandler.post(mUpdateResults);
			}
		};
		t.start();
	}

	/**
	 * Swaps the main view for the WebView. The spinner state is left to the page callbacks.
	 */
	private void displayWebView()
	{
		mainView.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
	}
	/**
	 * Same visibility swap as displayWebView; it is used for item pages and the post-check-in
	 * page.
	 */
	private void displayWebViewRegistration() {
		mainView.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);

	}
	/**
	 * Returns to the place view. goback is cleared so the next back key press leaves the activity
	 * rather than walking web history.
	 */
	private void displayMainView()
	{
		goback = false;
		headerText.setText(R.string.ticker);
		webView.setVisibility(View.GONE);
		mainView.setVisibility(View.VISIBLE);
		customHeader.setVisibility(View.VISIBLE);
		refreshButton.setVisibility(View.INVISIBLE);
		refreshButton.setLoading(false);
	}
	/**
	 * Fills the place view from the fields written by getdata. Its length checks rely on getdata
	 * resetting the strings to "" before parsing.
	 */
	final Runnable mUpdateResults = new Runnable()
	{
		public void run()
		{
			displayMainView();
			// A null result hides the items header; an empty array still shows it, with no rows.
			if (FTitems==null)
			{
				items_header.setVisibility(View.GONE);
			}
			categoryImage.setImageResource(picID);
			title.setText(titleString);
			// Joins the address parts, skipping empty ones. Example: street "Hauptstr", number
			// "5", postcode "10115" and city "Berlin" give "Hauptstr 5, 10115 Berlin"; with only a
			// city, just the city is shown.
			String buff = "";
			if (streetString.length() > 0) {
				buff = streetString + " ";
			}
			if (housenumberString.length() > 0) {
				buff = buff + housenumberString
						+ ", ";
			}
			if (postcodeString.length() > 0) {
				buff = buff + postcodeString
						+ " ";
			}
			buff = buff + cityString;
			street.setText(buff);
			dist.setText(categoryString);
			// The ArrayAdapter keeps its own row list, separate from items, so rows are copied in
			// one by one. Clearing first avoids duplicates when getdata runs again.
			m_adapter.clear();
			for(int i = 0; i<items.size(); i++){
				m_adapter.add(items.get(i));
			}
			m_adapter.notifyDataSetChanged();
			// Sizes the list to fit all rows, using a fixed row height; see ListViewUtility.
			ListViewUtility myListUtil = new ListViewUtility();
			myListUtil.setListViewHeightBasedOnChildren(Items);
			// This check comes after the view is filled, so the error screen is opened on top of a
			// view that is already populated.
			if(eula==null)
			{
				show_error(getResources().getString(R.string.error_loading_information));
			}
			refreshButton.setLoading(false);
			refreshButton.setVisibility(View.INVISIBLE);
		}
	};
	/**
	 * Receives the message from the checkin thread on the UI thread and reads the CheckInState and
	 * CheckInUrl fields that thread wrote. Any exception thrown inside is caught and ignored.
	 */
	final Handler checkinHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				// An empty or missing state means the check-in call gave nothing usable, so the
				// error screen is shown.
				if (CheckInState == null || CheckInState.length() == 0)
				{
					show_error(getResources().getString(R.string.error_action_checkin));
				}
				else
				{
					// Only a state containing "erfolgreich" counts as success. Any other server
					// text is shown in the check-in dialog.
					if (!CheckInState.contains("erfolgreich"))
					{
						myDialog.set_message(CheckInState);
						refreshButton.setVisibility(View.INVISIBLE);
						refreshButton.setLoading(false);
					}
					else
					{
						// With the broadcast on, the posted text is the prefix alone, or prefix,
						// ": " and the typed text. Example: "Hat sich @ Mensa eingecheckt:
						// lecker".
						myDialog.cancel();
						if (buschfunk == true)
						{
							String Mymsg = messageBox.getText().toString();
							String msgtext;
							if (Mymsg.length() > 0) {
								msgtext = preMessageText+": "+Mymsg;
							}else {
								msgtext = preMessageText;
							}
							// Appends a place link only for the three network IDs listed below;
							// any other network posts the text without a link.
							int network = new Settings(FriendTickerDetailsActivity.this).getNetwork();
							switch (network) {
							case StyledResources.NETWORK_ID_STUDI:
								msgtext = msgtext + " http://www.network-one.example/Location/Place/"+LocationID;
								break;
							case StyledResources.NETWORK_ID_MEIN:
								msgtext = msgtext + " http://www.network-two.example/Location/Place/"+LocationID;
								break;	
							case StyledResources.NETWORK_ID_SCHUELER:
								msgtext = msgtext + " http://www.network-three.example/Location/Place/"+LocationID;
								break;
							}	
							// sendFeed runs asynchronously; its own progress dialog and toast
							// report the result.
							sendFeed(msgtext, false, twitter);
						}					
						// The optional second response entry is opened in the WebView. On
						// incompatible devices a success dialog is shown instead.
						if (CheckInUrl != null)
						{
							if (Utils.isFtWebViewCompatible())
							{
								webView.clearView();
								webView.loadUrl(CheckInUrl);
								displayWebViewRegistration();
							} else
							{
								InformationDialog tooOld = new InformationDialog(FriendTickerDetailsActivity.this,getResources().getString(R.string.info));
								tooOld.show();
								tooOld.set_message(getResources().getString(R.string.ticker_checkin_success));
								refreshButton.setLoading(false);
								refreshButton.setVisibility(View.INVISIBLE);
							}
						}
						// Restores the input state to the defaults of onCreate and onNewIntent:
						// empty text, broadcast on, Twitter off, budget 95.
						messageBox.setText("");
						busch_funk_on.setVisibility(View.INVISIBLE);
						busch_funk_off.setVisibility(View.VISIBLE);
						buschfunk = true;
						twitter_on.setVisibility(View.VISIBLE);
						twitter_off.setVisibility(View.INVISIBLE);
						twitter = false;
						maxLenght = 95;
						int lenght = messageBox.getText().toString().length();
						letters_left.setText(lenght+"/"+maxLenght);
						//Analytics Tracking
						Omniture.track("friendticker", "Check-In", "event6");						
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
	};
	/**
	 * Runs the check-in call off the UI thread. It hands its result back only through the
	 * CheckInState and CheckInUrl fields plus an empty message to the given handler.
	 */
	public class checkin extends Thread
	{
		Handler mHandler;
		checkin(Handler h)
		{
			mHandler = h;
		}
		@Override
		public void run()
		{
			String msgtext = null;
			// The typed text is sent only with the broadcast on. An empty text becomes null, so no
			// message is attached in that case either.
			if (buschfunk == true)
			{
				msgtext = messageBox.getText().toString();
				if (msgtext.length() == 0)
				{
					msgtext = null;
				}
			}
			// Index 0 of the response is the status text; an optional index 1 is a follow-up URL.
			ArrayList<String> response = myClient.check_in(LocationID,msgtext);
			CheckInState = response.get(0);
			// CheckInUrl is only written when a URL is returned, so a response without one keeps
			// the URL from an earlier check-in.
			if (response.size() == 2)
			{
				CheckInUrl = response.get(1);
			}
			// The message carries no data; it only wakes checkinHandler on the thread that owns
			// it.
			Message msg = mHandler.obtainMessage();
			mHandler.sendMessage(msg);
		}
	}
	/**
	 * Posts text as a status update through AddFeedController, using the user ID stored in
	 * Settings. A progress dialog stays open until one of the three callbacks dismisses it. Errors
	 * go to ExceptionController with the send-failed code, and success shows a short toast.
	 */
	private void sendFeed(String text, boolean isShouted, boolean isTweeted)
	{
		final ProgressDialog progressDialog = new ProgressDialog(this, R.string.progress_sending_message);
		progressDialog.show();
		VZRpcCallback<Feed> callback = new VZRpcCallback<Feed>()
		{
			public void onVZServerException(VZServerException e)
			{
				progressDialog.dismiss();
				ExceptionController.handleException(FriendTickerDetailsActivity.this, ExceptionController.ERROR_SEND_MESSAGE_FAILED);
			}

			public void onRpcException(RpcException e)
			{
				progressDialog.dismiss();
				ExceptionController.handleRpcException(FriendTickerDetailsActivity.this, ExceptionController.ERROR_SEND_MESSAGE_FAILED, e);
			}

			public void onSuccess(Feed result)
			{
				progressDialog.dismiss();

				Toast.makeText(FriendTickerDetailsActivity.this, R.string.message_sent, Toast.LENGTH_SHORT).show();
			
			}
		};

		Settings settings = new Settings(this);
		String userID = settings.getOmnitureUserID();
		AddFeedController controller = new AddFeedController(this, userID);
		controller.addStatusUpdate(text, isShouted, isTweeted, callback);
	}
	/**
	 * Asks ProfileController for the current profile and sets twitter_account when its contact
	 * data has a twitter entry. If the profile is unavailable, the flag stays false.
	 */
	private void setTweetStatus()
	{
		ProfileController instance = ProfileController.getInstance();
		instance.getMyProfile(this, false, new ProfileController.ProfileControllerCallback()
		{
			
			public void onProfileUnavailable()
			{
			
			}
			
			public void onProfileAvailable(UserProfile profile)
			{
				String twitterAccount = profile.getContactData().optString("twitter");

				// The literal text "null" is treated the same as no account.
				if (twitterAccount != null && !twitterAccount.equals("null"))
				{
					twitter_account = true;
				}
			}
		});

	}
	
	/**
	 * Closes the check-in dialog and spinner, then opens ErrorActivity with the message and a
	 * reason filled into the error template. The launch happens only while ApplicationState
	 * reports the app as running, and a failed launch is ignored.
	 */
	public void show_error(String errorMessage)
	{
		if (myDialog != null)
		{
			myDialog.dismiss();
		}
		refreshButton.setLoading(false);
		refreshButton.setVisibility(View.INVISIBLE);
		Resources resources = getResources();
		String reason = null;
		// When a connection exists, the reason names the places service; otherwise it names the
		// missing internet connection.
		if (Utils.isInternetConnectionAvailable(this))
		{
			reason = resources.getString(R.string.error_places_no_connection);
		}
		else
		{
			reason = resources.getString(R.string.error_rpc_no_internet);
		}
		Intent i = new Intent(this, ErrorActivity.class);		
		i.putExtra("error_message",
				String.format(resources.getString(R.string.error_rpc_template), errorMessage, reason));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (ApplicationState.isRunning())
		{
			try
			{
				startActivity(i);
			}
			catch (Exception e)
			{
			}
		}
	}
	/**
	 * Maps a category label to its icon by exact, case-sensitive match. Example: "Clubs" gives
	 * R.drawable.club, while "clubs" or any unknown label gives R.drawable.location_default.
	 */
	public int getIMageForCategory(String category)
	{
		return category.equals("Restaurants") ? R.drawable.restaurant
				: category.equals("Business") ? R.drawable.business
				: category.equals("Caf\u00e9s & Coffee Shops") ? R.drawable.cafe
				: category.equals("Clubs") ? R.drawable.club
				: category.equals("Education") ? R.drawable.education
				: category.equals("Essen & Trinken") ? R.drawable.fastfood
				: category.equals("Freizeit & Ausfl\u00fcge") ? R.drawable.holiday
				: category.equals("nightlife") ? R.drawable.nightlife
				: category.equals("Bars & Kneipen") ? R.drawable.pubs_and_bars
				: category.equals("Shopping") ? R.drawable.shopping
				: category.equals("Fitness Studios") ? R.drawable.sport
				: category.equals("Verkehrsmittel") ? R.drawable.transportation
				: category.equals("Virtual Locations") ? R.drawable.virtuelle_location
				: R.drawable.location_default;
	}
	
	/**
	 * On back, the key first walks the WebView history while goback is set, then closes the web
	 * page back to the main view. Only when the main view is already visible does it fall through
	 * to the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	if (goback == true)
        	{
        		webView.goBack();
        		result = true;
        	}
        	else if(mainView.getVisibility()==View.VISIBLE)
        	{
        		result = super.onKeyDown(keyCode, event);
        	}
        	else
        	{
        		displayMainView();
        		result = true;
        	}
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
	/**
	 * Gives a ListView a fixed height so that all rows show without the list scrolling on its own.
	 */
	public class ListViewUtility {
		
		public void setListViewHeightBasedOnChildren(ListView listView) {
	        ListAdapter listAdapter = listView.getAdapter();
	        if (listAdapter != null) {
	        	int totalHeight = 0;
	            // The fixed row height of 110 is applied as pixels by LayoutParams, with no
	            // density scaling.
	            int item_height = 110;//ft_item_view
	            for (int i = 0; i < listAdapter.getCount(); i++)
	            {
	                totalHeight += item_height;
	            }		
	            ViewGroup.LayoutParams params = listView.getLayoutParams();
	            // Height is rows times 110 plus one divider between each pair. Example: 3 rows
	            // with a 2-pixel divider give 330 + 2 * 2 = 334.
	            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	            listView.setLayoutParams(params);
	            listView.requestLayout();
	        }
	    }
	}
	/**
	 * Renders FtItem rows from the list passed in. The row count comes from the ArrayAdapter's own
	 * list, which mUpdateResults fills with the same entries in the same order.
	 */
	public class FTItemAdapter extends ArrayAdapter<FtItem>
	{

		private ArrayList<FtItem> items;

		public FTItemAdapter(Context context, int textViewResourceId, ArrayList<FtItem> items) 
		{
			// The list is not passed to super, so the adapter starts with zero rows until add is
			// called.
			super(context, textViewResourceId);
			this.items = items;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Each call inflates a new row and ignores convertView. The row at position is read
			// from the shared items list, not from the adapter's own list.
			if(items.size() != 0){
				View v = convertView;
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
				return v;
			}
			else
			{
				return convertView;
			}
		}
	}
	/**
	 * These three Activatable and LoadingActivity hooks have empty bodies and do nothing in this
	 * activity.
	 */
	public void onActivate(boolean animated) {
		
	}
	public void onDeactivate() {
		
	}
	public void setLoading(boolean loading) {
		
	}
	
}
