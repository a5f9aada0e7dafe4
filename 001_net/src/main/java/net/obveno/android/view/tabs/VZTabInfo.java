/*
 * Maps string tab keys to what the tab bar needs in order to show and launch each tab. The
 * constructor builds two lookup tables once. Visible tabs hold a label read from string resources,
 * an icon resource id and a ready-made Intent. Invisible tabs only map a key to an activity class.
 * getAvailableTabs reads the saved tab bar layout from Settings and returns the visible keys that
 * are not already in it.
 */
package net.obveno.android.view.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.obveno.android.ChatActivity;
import net.obveno.android.MelterelActivity;
import net.obveno.android.MelterelMapActivity;
import net.obveno.android.MelterelRedeemActivity;
import net.obveno.android.FriendTickerActivity;
import net.obveno.android.FriendTickerCardActivity;
import net.obveno.android.FriendTickerDetailsActivity;
import net.obveno.android.FriendTickerNewPlaceActivity;
import net.obveno.android.FriendTickerWebViewActivity;
import net.obveno.android.FriendsActivity;
import net.obveno.android.GrapevineActivity;
import net.obveno.android.GrapevineDetailsActivity;
import net.obveno.android.HomeActivity;
import net.obveno.android.InformationActivity;
import net.obveno.android.MessagesActivity;
import net.obveno.android.MoreActivity;
import net.obveno.android.PhotoOverviewActivity;
import net.obveno.android.PhotoUploadActivity;
import net.obveno.android.PhotoViewerActivity;
import net.obveno.android.PinboardActivity;
import net.obveno.android.ProfileActivity;
import net.obveno.android.R;
import net.obveno.android.RosterActivity;
import net.obveno.android.SearchActivity;
import net.obveno.android.SettingsActivity;
import net.obveno.android.StatusUpdateActivity;
import net.obveno.android.WriteCommentActivity;
import net.obveno.android.WriteMessageActivity;
import net.obveno.android.tools.Settings;

public class VZTabInfo {
	
	/**
	 * These visible-tab keys are compared by string equality with the entries of the Settings tab
	 * bar layout in getAvailableTabs, so changing a value changes which stored entries match.
	 */
	public static final String TAB_HOME = "home";
	public static final String TAB_GRAPEVINE = "grapevine";
	public static final String TAB_PROFILE = "profile";
	public static final String TAB_FRIENDS = "friends";
	public static final String TAB_MESSAGES = "messages";
	public static final String TAB_COUPONS = "coupons";
	public static final String TAB_TICKER = "ticker";
	public static final String TAB_CHAT_ROSTER = "chat_roster";
	
	public static final String TAB_MORE = "more";
	public static final String TAB_SEARCH = "search";
	
	/**
	 * Invisible keys have no label or icon and are only resolved to an activity class through
	 * getInvisibleTabClass; INVISIBLE_TAB_FRIEND_PROFILE maps to the same ProfileActivity as
	 * TAB_PROFILE.
	 */
	public static final String INVISIBLE_TAB_WRITE_MESSAGE = "write_message";
	public static final String INVISIBLE_TAB_FRIEND_PROFILE = "friend_profile";
	public static final String INVISIBLE_TAB_PHOTO_UPLOAD = "photo_upload";
	public static final String INVISIBLE_TAB_PHOTO_OVERVIEW = "photo_overview";
	public static final String INVISIBLE_TAB_PINBOARD = "pinboard";
	public static final String INVISIBLE_TAB_CHAT = "chat";
	public static final String INVISIBLE_TAB_COUPONS_MAP = "coupons_map";
	public static final String INVISIBLE_TAB_COUPONS_REDEEM = "coupons_redeem";
	public static final String INVISIBLE_TAB_PHOTO_THUMBNAILS = "photo_thumbnails";
	public static final String INVISIBLE_TAB_TICKER_DETAILS = "ticker_details";
	public static final String INVISIBLE_TAB_TICKER_WEB = "ticker_web";
	public static final String INVISIBLE_TAB_TICKER_CARD = "ticker_card";
	public static final String INVISIBLE_TAB_TICKER_ADD = "ticker_add";
	public static final String INVISIBLE_TAB_SETTINGS = "settings";
	public static final String INVISIBLE_TAB_INFORMATION = "information";
	public static final String INVISIBLE_TAB_FEED_DETAILS = "feed_details";
	public static final String INVISIBLE_TAB_WRITE_STATUS_UPDATE = "write_status_update";
	public static final String INVISIBLE_TAB_WRITE_COMMENT = "write_comment";
	
	/**
	 * Both maps are filled once by the constructor and never changed afterwards in this class;
	 * because they are HashMaps, the order of the key lists returned below is not defined.
	 */
	private HashMap<String, VisibleTab> visibleTabs;
	private HashMap<String, Class<?>> invisibleTabs;
	
	private Context context;
	private Resources resources;
	
	/**
	 * resources must be assigned before initializeVisibleTabs, because each VisibleTab constructor
	 * reads its label through the outer resources field; reversing the order would throw a
	 * NullPointerException.
	 */
	public VZTabInfo(Context context) {
		this.context = context;
		resources = this.context.getResources();
		initializeVisibleTabs();
		initializeInvisibleTabs();
	}
	
	/**
	 * Each Intent is created once here, and getTabIntent returns that same instance on every call,
	 * so extras a caller puts on it stay there for later callers.
	 */
	private void initializeVisibleTabs() {
		this.visibleTabs = new HashMap<String, VisibleTab>();
		this.visibleTabs.put(TAB_HOME, 
			new VisibleTab(R.string.home, R.drawable.home, new Intent(context, HomeActivity.class)));
		this.visibleTabs.put(TAB_GRAPEVINE, 
			new VisibleTab(R.string.my_grapevine, R.drawable.grapevine, new Intent(context, GrapevineActivity.class)));
		this.visibleTabs.put(TAB_PROFILE, 
			new VisibleTab(R.string.my_profile, R.drawable.profile, new Intent(context, ProfileActivity.class)));
		this.visibleTabs.put(TAB_FRIENDS, 
			new VisibleTab(R.string.my_friends, R.drawable.friends, new Intent(context, FriendsActivity.class)));
		this.visibleTabs.put(TAB_MESSAGES, 
			new VisibleTab(R.string.my_messages, R.drawable.messages, new Intent(context, MessagesActivity.class)));
		this.visibleTabs.put(TAB_CHAT_ROSTER, 
			new VisibleTab(R.string.my_chat, R.drawable.chat, new Intent(context, RosterActivity.class)));
		this.visibleTabs.put(TAB_COUPONS, 
			new VisibleTab(R.string.my_coupons, R.drawable.coupons, new Intent(context, MelterelActivity.class)));
		this.visibleTabs.put(TAB_TICKER, 
			new VisibleTab(R.string.ticker, R.drawable.places, new Intent(context, FriendTickerActivity.class)));
		this.visibleTabs.put(TAB_SEARCH, 
			new VisibleTab(R.string.search, R.drawable.search, new Intent(context, SearchActivity.class)));
		this.visibleTabs.put(TAB_MORE, 
			new VisibleTab(R.string.more, R.drawable.more, new Intent(context, MoreActivity.class)));
	}

	/**
	 * Stores classes rather than Intents, which leaves it to the caller to build the Intent and
	 * add any extras each time.
	 */
	private void initializeInvisibleTabs() {
		this.invisibleTabs = new HashMap<String, Class<?>>();
		this.invisibleTabs.put(INVISIBLE_TAB_WRITE_MESSAGE, WriteMessageActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_FRIEND_PROFILE, ProfileActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_PHOTO_UPLOAD, PhotoUploadActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_PHOTO_OVERVIEW, PhotoOverviewActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_PHOTO_THUMBNAILS, PhotoViewerActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_PINBOARD, PinboardActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_CHAT, ChatActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_COUPONS_MAP, MelterelMapActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_COUPONS_REDEEM, MelterelRedeemActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_TICKER_DETAILS, FriendTickerDetailsActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_TICKER_WEB, FriendTickerWebViewActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_TICKER_CARD, FriendTickerCardActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_TICKER_ADD, FriendTickerNewPlaceActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_SETTINGS, SettingsActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_INFORMATION, InformationActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_FEED_DETAILS, GrapevineDetailsActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_WRITE_STATUS_UPDATE, StatusUpdateActivity.class);
		this.invisibleTabs.put(INVISIBLE_TAB_WRITE_COMMENT, WriteCommentActivity.class);
	}
	
	/**
	 * Copies the key set into a new ArrayList so that getAvailableTabs can remove items from it
	 * without changing visibleTabs itself.
	 */
	private List<String> getAllVisibleTabs() {
		return new ArrayList<String>(this.visibleTabs.keySet());
	}
	
	/**
	 * Suppose the saved layout is home, profile, more: the result holds the other seven visible
	 * keys (grapevine, friends, messages, chat_roster, coupons, ticker, search) in hash order.
	 * removeAll ignores any layout entries that are not visible keys.
	 */
	public List<String> getAvailableTabs() {
		String[] currentLayout = new Settings(context).getTabbarLayout();
		// Arrays.asList gives a fixed-size view of the array, which is fine here because the list
		// is only read by removeAll.
		List<String> currentTabs = Arrays.asList(currentLayout);
		List<String> allTabs = this.getAllVisibleTabs();
		allTabs.removeAll(currentTabs);
		
		return allTabs;
	}

	/**
	 * Returns a new list on each call, so callers may change it freely.
	 */
	public List<String> getInvisibleTabs() {
		return new ArrayList<String>(this.invisibleTabs.keySet());
	}
	
	public boolean hasVisibleTab(String tab) {
		return this.visibleTabs.containsKey(tab);
	}
	
	/**
	 * get returns null for a key that is not in visibleTabs, so the .name access throws; the same
	 * holds for getTabDrawable and getTabIntent, and callers should check hasVisibleTab first.
	 */
	public String getTabName(String tab) {
		return this.visibleTabs.get(tab).name;
	}
	
	public int getTabDrawable(String tab) {
		return this.visibleTabs.get(tab).iconRes;
	}
	
	public Intent getTabIntent(String tab) {
		return this.visibleTabs.get(tab).intent;
	}
	
	/**
	 * Unlike the visible-tab getters, an unknown key returns null here instead of throwing.
	 */
	public Class<?> getInvisibleTabClass(String tab) {
		return this.invisibleTabs.get(tab);
	}
	
	/**
	 * A non-static inner class, so it can read the outer resources field; instances can only be
	 * built once the outer constructor has set that field.
	 */
	private class VisibleTab {
		protected String name;
		protected int iconRes;
		protected Intent intent;
		
		public VisibleTab(int stringResName, int iconRes, Intent intent) {
			// The label is resolved once, when the object is built, so it reflects the context's
			// resources (such as locale) at that moment and does not change later.
			this.name = resources.getString(stringResName);
			this.iconRes = iconRes;
			this.intent = intent;
		}
	}
}
