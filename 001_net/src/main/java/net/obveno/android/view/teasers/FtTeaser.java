/*
 * Shows one item of the day fetched for the device's location and opens its details page on tap.
 * load creates the PlacesClient and starts a check_user thread, which stores the user state and
 * messages check_userHandler. On the handler's thread, a non-empty state leads to a location
 * request, and the location callback starts a second thread that asks the client for items at that
 * spot. The first item's text, picture URL and details URL go into fields shared with
 * mUpdateResults, which mHandler runs to copy them into the views and make the box visible.
 */
package net.obveno.android.view.teasers;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import net.obveno.android.R;
import net.obveno.android.dialogs.InformationDialog;
import net.obveno.android.places.LocationCallback;
import net.obveno.android.places.PlacesClient;
import net.obveno.android.places.PlacesLocationManager;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.Box;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FtTeaser extends Box {
	@SuppressWarnings("unused")
	private static final String TAG = FtTeaser.class.getSimpleName();
	private PlacesClient myClient;
	private Location lo;
	private String Itemtitle;
	private String Itembenefit;
	private String url;
	private Bitmap bmp;
	private String ClickUrl;
	private ImageView itemPic;
	private TextView title;
	private TextView text;
    private RelativeLayout teaser;
	/**
	 * Created during construction, so it posts to the thread that built the view.
	 */
	private Handler mHandler = new Handler();
	private ArrayList<String> UserState;
    private Context c;
    
	private LocationCallback<Object> myLocationCallback = new LocationCallback<Object>() {

		public void onSuccess(Location location, String[] address) {
			if (location != null) {
				lo = location;
				Thread t = new Thread() {
					public void run() {
						JSONArray MyItems = myClient
								.item_of_the_day(lo);
						if (MyItems != null && MyItems.length() > 0) {
							try {
								// This post is queued before the fields below are set, so it may
								// show older values; the post after the bitmap download comes
								// after all of them are set.
								mHandler.post(mUpdateResults);
								JSONObject MyItem = MyItems.getJSONObject(0);
								Itemtitle = MyItem.getString("title");
								Itembenefit = MyItem.getString("benefit");
								url = MyItem.getString("pic");
                                JSONObject views = MyItem.getJSONObject("views");
                                ClickUrl = views.getString("details");
							} catch (JSONException p) {
							}
							
							// If the download throws IOException, that later post is skipped.
							try {
								bmp = Utils.getBitmapFromUrl(url);
								mHandler.post(mUpdateResults);
							} catch (IOException e) {
								e.printStackTrace();
							}
						} 
					}
				};
				t.start();
			}
		}

		public void onServiceException(String message) {
		}
	};	
	final Handler check_userHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Any exception, such as a state list with fewer than two entries making get(1) throw,
			// ends this handler without requesting a location.
			try {
				if (UserState != null && UserState.size() > 0) {
					if (UserState.get(0).contains("true")) {
					}
					if (UserState.get(1).length() > 0) {
						String name = UserState.get(1);
					}
					// A location is requested only when the user state is non-empty and the
					// manager reports a provider.
					PlacesLocationManager locationManager = new PlacesLocationManager(c);
					if (locationManager.isProviderAvailable()) {
						locationManager
								.requestLocationUpdates(myLocationCallback);
					}
				} 
			} catch (Exception e) {
			}	
		}
	};

	/**
	 * Runs on mHandler's thread; a null bitmap leaves the current picture untouched.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			title.setText(Itemtitle);
			text.setText(Itembenefit);
            if (bmp != null) {
            	itemPic.setImageBitmap(bmp);
			}
			setVisibility(View.VISIBLE);
		}
	};
		
	/**
	 * Runs the user check off the calling thread, then sends an empty message so the handler
	 * continues on its own thread.
	 */
	public class check_user extends Thread {
		Handler mHandler;
		check_user(Handler h) {
			mHandler = h;
		}
		public void run() {
			UserState = myClient.checkUser();
			Message msg = mHandler.obtainMessage();
			mHandler.sendMessage(msg);
		}
	}
	
    public FtTeaser(Context context) {
        super(context);
        // c is set before init because init inflates through it.
        c = context;
        init();
    }

	public FtTeaser(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
        c = pContext;
        init();
    }
	
    private void init() {
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ft_teaser, this, true);
        itemPic = (ImageView) findViewById(R.id.avatar);
        title = (TextView) findViewById(R.id.fullname);
        text = (TextView) findViewById(R.id.text);
        setTitle(R.string.ticker_item_of_the_day);
        teaser = (RelativeLayout) findViewById(R.id.main);
        teaser.setOnClickListener(new OnClickListener() {
        	
			public void onClick(View v) {
				if (Utils.isFtWebViewCompatible()){
					// ClickUrl stays null until an item has been parsed, so earlier taps do
					// nothing on devices that pass the check.
					if (ClickUrl != null) {
						c.startActivity(Utils.getMainTabSwitchToTickerWebIntent(ClickUrl));
					}
				} 
				else {
					InformationDialog _dialog = new InformationDialog(c, 
							FtTeaser.this.getResources().getString(R.string.info));
					_dialog.show();
					_dialog.set_message(FtTeaser.this.getResources().getString(R.string.os_too_old));
					_dialog.set_button_text(FtTeaser.this.getResources().getString(R.string.dialog_close)); 
				}
			}
			
		});
	}
    
	/**
	 * Must run before anything uses myClient; each call builds a new client and starts another
	 * check.
	 */
	public void load() {
		String UserID = new Settings(c).getOmnitureUserID();
		myClient = new PlacesClient(c, UserID);
    	new check_user(check_userHandler).start();
	}
	
}
