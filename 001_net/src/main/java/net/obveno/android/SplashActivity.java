/*
 * Hosts the app's tab bar and routes navigation between tab activities. onCreate sends the user to
 * login and finishes when any stored login item is missing; otherwise it sets up tracking, a chat
 * badge listener, the tabs built from the stored layout, and first-run dialogs. Tabs are visible
 * (with an indicator) or invisible (opened by tag), and a stack of HistoryItem records navigation:
 * choosing a visible tab resets it to one entry, invisible tabs push onto it and a GoBack intent
 * pops it. Tab activities implementing Activatable get onActivate and onDeactivate as tabs change
 * and as this activity resumes and pauses.
 */
package net.obveno.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.google.gdata.util.common.base.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Stack;

import net.obveno.android.chat.ChatIO;
import net.obveno.android.chat.ChatListener;
import net.obveno.android.chat.ChatManager;
import net.obveno.android.chat.ChatMessage;
import net.obveno.android.controllers.LoginController;
import net.obveno.android.dialogs.InformationDialog;
import net.obveno.android.dialogs.LocationSettingsDialog;
import net.obveno.android.dialogs.TabbarDialog;
import net.obveno.android.dialogs.WhatsNewDialog;
import net.obveno.android.model.HistoryItem;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.ApplicationState;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.tabs.VZTabActivity;
import net.obveno.android.view.tabs.VZTabHost;
import net.obveno.android.view.tabs.VZTabInfo;

public class SplashActivity extends VZTabActivity implements VZTabHost.OnTabChangeListener, VZTabHost.OnTabLongClickListener, LoginController.LoginListener{
    @SuppressWarnings("unused")
    private static final String TAG = SplashActivity.class.getSimpleName();
    public static final String TAG_LIFECYCLE = "Lifecycle";
    public static final String TAG_LAUNCH = "Launch";

    public static final String EXTRA_GO_BACK = "GoBack";

    /**
     * Serves both as the intent extra naming the tab to open and as the saved-state key for
     * selectedTab.
     */
    public static final String EXTRA_SET_TAB = "setTab";
    public static final String EXTRA_ENABLE_FULLSCREEN = "EnableFullscreen";
    public static final String EXTRA_DISABLE_FULLSCREEN = "DisableFullscreen";
    public static final String EXTRA_RESTART_AT_LOGIN = "RestartAtSplash";

    /**
     * Ids passed through showDialog to onCreateDialog and onPrepareDialog.
     */
    private static final int WHATS_NEW_DIALOG = 2;
    private static final int TABBAR_DIALOG_ID = 3;

    /**
     * Change types that TabbarDialog reports and adjustTabbarLayout switches on; any other value
     * leaves the layout as it was but still saves it.
     */
    private static final int TABBAR_ADD = 0;
    private static final int TABBAR_REMOVE = 1;
    private static final int TABBAR_MOVE = 2;

    private Resources resources;
    private ChatManager chatManager;
    /**
     * The top entry holds the current tab tag and the intent it was reached with; getCurrentTabId
     * and getCurrentTabActivity read it and give null when the stack is empty.
     */
    private Stack<HistoryItem> tabHistory = new Stack<HistoryItem>();
    /**
     * Tag of the last long-clicked tab, handed to TabbarDialog in onPrepareDialog and kept across
     * recreation; defaults to home.
     */
    private String selectedTab;
    private VZTabInfo tabInfo;
    /**
     * Intent from the last switchToTab; fireOnActivate sets it back to null.
     */
    private Intent currentIntent;
    /**
     * True from goBackOneTab until the next onTabChanged finishes; it stops updateTabHistory from
     * pushing the tab being returned to and is passed on to onActivate.
     */
    private boolean userIsGoingBack;
    /**
     * Set each time createVisibleTabs builds the chat_roster tab; the IO listener writes the
     * unread count into its indicator.
     */
    private VZTabHost.TabSpec chatTab;
    private InformationDialog ftitems;
    private LocationSettingsDialog locationDialog;
    /**
     * Set when a setTab intent carries Bfstart, and used up by the next switch to ticker to pick
     * the tracking label.
     */
    private boolean fromGrapevine=false;
    private ChatListener ioListener;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // In this branch none of the fields below are set, so chatManager stays null, which
        // onDestroy checks before its chat cleanup.
        if (!ApplicationState.isNetworkSelected(this) || !ApplicationState.isAccessTokenAndSecretStored(this) || !ApplicationState.isChatCredentialsStored(this)) {
        	startLoginScreenAndFinish(getIntent());
        } else {
        	// Tracking is created from the stored settings only when getOmnitureSettings decides
        	// it is enabled for this user.
        	if(getOmnitureSettings())
        		Omniture.createInstanceFromSettings(getApplication());
        	
        	chatManager = ((VZApplication) getApplication()).getChatManager();
	        
	        // A tab saved before recreation wins; without one, home is used.
	        if (savedInstanceState != null) {
	            selectedTab = savedInstanceState.getString(EXTRA_SET_TAB);
	        }
	        if (selectedTab == null) {
	            selectedTab = "home";
	        }
	
	        resources = getResources();
	        // The listener needs chatManager, and the tabs need resources for their icons and
	        // chatManager for the unread count, so these calls must follow the assignments above;
	        // setInitialTabIfSpecified needs the tabs to exist.
	        setupIOListener();
	        setupTabs();
	        setInitialTabIfSpecified(getIntent());
	        showWhatsNewDialog();
	        getFtItemDialogSettings();
	        getLocationSettings();
	        
			int width = getWindowManager().getDefaultDisplay().getWidth(); 
			Settings settings = new Settings (this);
			settings.setDisplayWidth(width);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated activity restore selectedTab in onCreate.
        outState.putString(EXTRA_SET_TAB, selectedTab);
    }

    private void setupIOListener() {
        final VZTabHost tabs = getTabHost();
        // Only unread-count changes matter here; incoming and outgoing messages are ignored.
        ioListener = new ChatListener() {

            @Override
            public void onIncomingMessage(ChatMessage msg) {
            }

            @Override
            public void onOutgoingMessage(ChatMessage msg) {
            }

            @Override
            public void onUnreadMessagesChanged(String jid, int unread) {
                updateUnreadMessages();
            }

            private void updateUnreadMessages() {
                ChatIO io = chatManager.getIO();
                // The badge stays as it is until a chat_roster tab has been built and the IO
                // object is available.
                if (chatTab != null && io != null) {
                    chatTab.setInteractiveView(Integer.toString(io.getUnreadMessages()));
                }
            }
            
        };
        
        // The listener is added on every onCreate and removed at onDestroy; it only refreshes the
        // chat tab badge.
        chatManager.getIO().addIOListener(ioListener);

    }
    
    /**
     * Records the running app version in settings when Utils reports it as new; no dialog is
     * opened here.
     */
    private void showWhatsNewDialog() {
        if(Utils.isNewAppVersion(getApplicationContext())) {
            Utils.writeAppVersionToSettings(getApplicationContext());
        }
	}

    private void getLocationSettings() {
    	
    	final Settings settings = new Settings(this);

    	View.OnClickListener location = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.btn_ok) {
					settings.setPlacesLocation(Settings.PLACES_LOCATION_ENABLED);
					settings.setMelterelLocation(Settings.MELTEREL_LOCATION_ENABLED);
				}
				if(v.getId() == R.id.btn_cancel) {
					settings.setPlacesLocation(Settings.PLACES_LOCATION_DISABLED);
					settings.setMelterelLocation(Settings.MELTEREL_LOCATION_DISABLED);
				}
			}
    	};
    	// The dialog is built on every call but shown only when places location is unset, so that
    	// one setting alone decides whether the user is asked.
    	locationDialog = new LocationSettingsDialog(this, R.string.melterel_location_provider, R.string.settings_first_location_text, location);
    	
    	// -1 means the user was never asked; OK stores 1 for both places and melterel location,
    	// Cancel stores 0.
    	if (settings.getPlacesLocation() == Settings.PLACES_LOCATION_UNSET){
    		locationDialog.show();
    	}
	}

	/**
	 * Shows the information dialog at most once per stored flag: the flag is saved as shown right
	 * after display, so later launches skip it even if the dialog is dismissed at once.
	 */
	private void getFtItemDialogSettings() {
    	
    	Settings settings = new Settings(this);
    	if (settings.getFtItemInfo() == Settings.FT_ITEM_INFO_UNSET){
    		ftitems = new InformationDialog(this, getResources().getString(R.string.info));
    		ftitems.show();
    		ftitems.set_message(getResources().getString(R.string.ticker_item_info_interstitial));
    		settings.setFtItemInfo(Settings.FT_ITEM_INFO_SHOWN);
    	}
	}

	/**
	 * Both Settings objects are built from this activity and use the same user id, so the choice
	 * read and written here is per user.
	 */
	private boolean getOmnitureSettings(){
    	boolean omnitureInitStatus;
    	
    	Settings settings = new Settings(SplashActivity.this);
    	String UserID = settings.getOmnitureUserID();

    	Settings omnitureStatus = new Settings(SplashActivity.this);
    	int item = omnitureStatus.getOmniture(UserID);
    	
    	// First run for this user: tracking is enabled for a random sample only
    	if (item == Settings.OMNITURE_UNSET){
    		
    		Random gen = new Random();
    		// nextInt(9) returns 0 to 8, so num == 1 enables tracking with a chance of 1 in 9; the
    		// result is stored, so later launches reuse it.
    		int num = gen.nextInt(9);
    		
    		if (num == 1){
    			omnitureStatus.setOmniture(UserID, Settings.OMNITURE_ENABLED);
    			Omniture.enableOmniture();
    			omnitureInitStatus = true;
    		} else {
    			omnitureStatus.setOmniture(UserID, Settings.OMNITURE_DISABLED);
    			Omniture.disableOmniture();
    			omnitureInitStatus = false;
    		}
    		
    	} else if (item == Settings.OMNITURE_ENABLED){
    		// A stored enabled value turns tracking on; any other stored value, disabled included,
    		// turns it off.
    		Omniture.enableOmniture();
    		omnitureInitStatus = true;
    	} else {
    		Omniture.disableOmniture();
    		omnitureInitStatus = false;
    	}
    	
    	return omnitureInitStatus;
	}
    
    /**
     * The tab switch happens only when the intent carries setTab, with a null extra falling back
     * to home. History is reset to that tab either way, then replaced with photo_upload when the
     * intent is ACTION_SEND, which checkForSendIntent has also switched to.
     */
    private void setInitialTabIfSpecified(Intent intent) {
        String tab = "home";
        if (intent.hasExtra(EXTRA_SET_TAB)) {
            String extraTab = intent.getStringExtra(EXTRA_SET_TAB);
            tab = extraTab != null ? extraTab : tab;
            
            switchToTab(tab, intent);
        }
        resetTabHistory(tab);
        if (checkForSendIntent(intent)) {
            resetTabHistory("photo_upload");
        }
    }

    /**
     * Leaves one entry with no intent, so a GoBack from here closes the activity.
     */
    private void resetTabHistory(String currentTabTag) {
        tabHistory.clear();
        tabHistory.push(HistoryItem.create(currentTabTag, null));
    }

    @Override
    public void onLoggedIn() {
        // Rebuilds the whole tab host, content view included, after login.
        setupTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tab callbacks are skipped while the flag set by clearIntent reports true.
        ApplicationState.incRunning();
        if (!ApplicationState.CLEARING_SPLASH_ACTIVITY_INTENT.check()) {
            fireOnActivateCurrentTab();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!ApplicationState.CLEARING_SPLASH_ACTIVITY_INTENT.check()) {
            // Deactivation runs before decRunning, mirroring onResume, where incRunning comes
            // first.
            fireOnDeactivateCurrentTab();
        }
        ApplicationState.decRunning();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.hideSoftKeyboard(this);
		
        // chatManager is null when onCreate went to login; otherwise the listener is removed, the
        // chat database cleaned and the connection closed.
        if (chatManager != null) {
            chatManager.getIO().removeIOListener(ioListener);
            chatManager.getIO().cleanupDB();
            chatManager.disconnect();
        }
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
	        // The dialog instance is reused, so it is refreshed with the long-clicked tab each
	        // time it is shown.
	        case TABBAR_DIALOG_ID :
	        	((TabbarDialog) dialog).prepareDialog(selectedTab);
	        	break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case WHATS_NEW_DIALOG :
			dialog = new WhatsNewDialog(this);
			break;
		case TABBAR_DIALOG_ID :
			// A change is saved to settings first and the tab host is then rebuilt from that saved
			// layout.
			dialog = new TabbarDialog(this, tabInfo, new TabbarDialog.OnTabConfigurationChangedListener() {
                @Override
                public void onConfigurationChanged(int changeType, String tabId, int targetPosition) {
                    adjustTabbarLayout(changeType, tabId, targetPosition);
                    rebuildTabs();
                }
            });
		}
		return dialog;
	}

    /**
     * Edits a copy of the stored layout by index and writes it back; an index outside the list
     * throws IndexOutOfBoundsException. Example for MOVE: layout [home, profile, grapevine, more],
     * tabId messages, targetPosition 2 removes index 1 (profile) and inserts messages there,
     * giving [home, messages, grapevine, more].
     */
    private void adjustTabbarLayout(int changeType, String tabId, int targetPosition) {
        Settings settings = new Settings(this);
        ArrayList<String> tabbarLayout =
                new ArrayList<String>(Arrays.asList(settings.getTabbarLayout()));
        switch (changeType) {
            case TABBAR_ADD:
                tabbarLayout.add(targetPosition, tabId);
                break;
            case TABBAR_REMOVE:
                tabbarLayout.remove(targetPosition);
                break;
            case TABBAR_MOVE:
                // Both steps use index targetPosition - 1, so the entry there is taken out and
                // tabId is put in its place.
                tabbarLayout.remove(targetPosition - 1);
                tabbarLayout.add(targetPosition - 1, tabId);
                break;
            }
            String[] newLayout = tabbarLayout.toArray(new String[]{});
            settings.setTabbarLayout(newLayout);
            settings.save();
    }

    /**
     * Called from onCreate and onLoggedIn; each call resets the content view and builds all tabs
     * again.
     */
    private void setupTabs() {
        tabInfo = ((VZApplication) getApplication()).getTabInfo();
        setContentView(R.layout.main_activity);
        setDefaultTab("home");
        VZTabHost tabs = getTabHost();
        rebuildTabs();
        tabs.setOnTabChangedListener(this);
        tabs.setOnTabLongClickListener(this);
    }

    /**
     * Every tab is cleared before rebuilding; visible tabs are added before invisible ones, and
     * the chat connection then follows whether a chat_roster tab exists.
     */
    private void rebuildTabs() {
        VZTabHost tabs = getTabHost();
        tabs.clearAllTabs();
        createVisibleTabs();
        createInvisibleTabs();
        updateChatConnection(tabs);
    }

    /**
     * The stored layout is cleaned and migrated, each step saving back to Settings, before tabs
     * are made in that order; empty tags and tags tabInfo does not list as visible are skipped.
     */
    private void createVisibleTabs() {
        final VZTabHost tabs = getTabHost();
        String[] layout = new Settings(this).getTabbarLayout();
        ArrayList<String> tabLayout = new ArrayList<String>(Arrays.asList(layout));
        sanitizeVisibleTabs(tabLayout);
        adjustTabsForNewVersions(tabLayout);
        for (String tab : tabLayout) {
        	if (!StringUtil.isEmpty(tab) && tabInfo.hasVisibleTab(tab)) {
        		Intent content = tabInfo.getTabIntent(tab);
        		Integer iconRes = tabInfo.getTabDrawable(tab);
        		if (tab.equals("chat_roster")) {
        			// Only chat_roster gets a text indicator, starting at the current unread
        			// count.
        			chatTab = createInteractiveTab(tabs, tab, content, iconRes, Integer.toString(chatManager.getIO().getUnreadMessages()));
        		} else {
        			createTab(tabs, tab, content, iconRes);
        		}
        	}
        }
    }

    /**
     * Only for a stored version below 69 and a layout without grapevine: friends is dropped and
     * grapevine inserted at min(2, size - 1), using the size taken before the removal. Example:
     * [home, friends, messages, more] has size 4, becomes [home, messages, more] and then [home,
     * messages, grapevine, more].
     */
    private void adjustTabsForNewVersions(List<String> tabLayout) {
        Settings settings = new Settings(this);
        if (settings.getAppVersion() < 69) {
            if (!tabLayout.contains("grapevine")) {
                int size = tabLayout.size();
                tabLayout.remove("friends");
                // After sanitizeVisibleTabs the list holds at least home and more, so size - 1 is
                // at least 1; the creation loop still skips grapevine if tabInfo has no visible
                // tab by that name.
                tabLayout.add(Math.min(2, size - 1), "grapevine");
                String[] newLayout = tabLayout.toArray(new String[]{});
                settings.setTabbarLayout(newLayout);
                settings.save();
            }
        }
    }

    /**
     * Drops tags tabInfo does not list as visible, then forces home first and more last whenever
     * either is out of place, and saves the result. Example: [profile, home, more] has home at
     * index 1, so it becomes [home, profile, more].
     */
    private void sanitizeVisibleTabs(List<String> tabLayout) {
        int size = tabLayout.size();
        // Iterate backwards so removals do not shift the entries still to be checked
        for (int i = size - 1; i >= 0; i--) {
            String tab = tabLayout.get(i);
            if (!tabInfo.hasVisibleTab(tab)) {
                tabLayout.remove(tab);
            }
        }
        size = tabLayout.size();
        // An empty list also fails this test, since indexOf gives -1, so home and more are added
        // even when they were missing.
        if (tabLayout.indexOf("home") != 0 || tabLayout.indexOf("more") != size - 1) {
            tabLayout.remove("home");
            tabLayout.add(0, "home");
            tabLayout.remove("more");
            // Appended after the removals above, so it always lands in the last slot.
            tabLayout.add("more");
        }
        Settings settings = new Settings(this);
        settings.setTabbarLayout(tabLayout.toArray(new String[] {}));
        settings.save();
    }

    /**
     * Invisible specs come from two lists: tabs with their own invisible class, and every
     * available tab again as a spec built from its intent's class.
     */
    private void createInvisibleTabs() {
        VZTabHost tabs = getTabHost();
        List<String> invisTabs = tabInfo.getInvisibleTabs();
        for (String tab : invisTabs) {
            createInvisibleTab(tabs, tab);
        }
        List<String> availTabs = tabInfo.getAvailableTabs();
        for (String tab : availTabs) {
            createInvisibleTabForVisibleTab(tabs, tab);
        }
    }

	/**
	 * Returns "[home, profile, grapevine, messages, chat_roster]", in the same form as
	 * List.toString; more is not part of it.
	 */
	public static String createDefaultLayoutString() {
		final StringBuilder builder = new StringBuilder();
		builder.append('[');
		builder.append("home").append(", ");
		builder.append("profile").append(", ");
		builder.append("grapevine").append(", ");
		builder.append("messages").append(", ");
		builder.append("chat_roster").append(']');
		return builder.toString();
	}
	
    /**
     * The flag set by clearIntent is cleared first. A send intent takes priority; otherwise only
     * the first matching extra acts, in this order: setTab, GoBack, EnableFullscreen,
     * DisableFullscreen, RestartAtSplash.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        ApplicationState.CLEARING_SPLASH_ACTIVITY_INTENT.clear();
        if (!checkForSendIntent(intent)) {
            if (intent.hasExtra(EXTRA_SET_TAB)) {
            	if (intent.hasExtra("Bfstart")){
            		fromGrapevine=true;
            	}
                String tab = intent.getStringExtra(EXTRA_SET_TAB);
                tab = tab != null ? tab : "home";
                switchToTab(tab, intent);
                // clearIntent then starts this activity again with a plain intent that carries
                // none of the extras above.
                clearIntent();
            } else if (intent.hasExtra(EXTRA_GO_BACK)) {
                goBackOneTab();
            } else if (intent.hasExtra(EXTRA_ENABLE_FULLSCREEN)) {
                enableFullScreen();
            } else if (intent.hasExtra(EXTRA_DISABLE_FULLSCREEN)) {
                disableFullscreen();
            } else if (intent.hasExtra(EXTRA_RESTART_AT_LOGIN)) {
                startLoginScreenAndFinish(null);
            }
        }
    }

    /**
     * An ACTION_SEND intent opens photo_upload with that intent attached; a null action counts as
     * no send.
     */
    private boolean checkForSendIntent(Intent intent) {
        boolean handled = false;
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
            switchToTab("photo_upload", intent);
            handled = true;
        }
        return handled;
    }

    /**
     * Formats each extra as key:value followed by a comma and a space, with null values as "null";
     * a bundle with a=1 gives "[a:1, ]" and an empty one gives "[]".
     */
    @SuppressWarnings("unused")
    private String toString(Bundle extras) {
    	StringBuilder sb = new StringBuilder("[");
    	for(String key : extras.keySet()) {
    		Object o = extras.get(key);
    		sb.append(key).append(":").append((o == null ? "null" : o.toString())).append(", ");
    	}
    	return sb.append("]").toString();
    }

    private void disableFullscreen() {
        getTabWidget().setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Hides the tab bar and sets the window fullscreen flag; onTabChanged always calls
     * disableFullscreen, so fullscreen lasts only until the next tab change.
     */
    private void enableFullScreen() {
        getTabWidget().setVisibility(View.GONE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * For a tab without an indicator, the spec's content becomes an intent for its activity class
     * carrying the caller's extras; an unknown tag returns without switching, though currentIntent
     * is already updated.
     */
    private void switchToTab(String tab, Intent intent) {
        currentIntent = intent;
        if (!isTabVisible(tab)) {
            VZTabHost.TabSpec tabSpec = getTabHost().getTabSpecByTag(tab);
            if (tabSpec == null) {
                return;
            }
            Intent i = new Intent(this, tabSpec.getActivity());
            if (intent != null) {
                i.putExtras(intent);
            }
            tabSpec.setContent(i);
        }

        getTabWidget().setCurrentTab(getTabHost().getTabLocation(tab));
    }

    /**
     * With fewer than two entries the activity finishes; otherwise the top entry is dropped and
     * the one below reopened with the intent stored for it.
     */
    private void goBackOneTab() {
        userIsGoingBack = true;
        
        if (tabHistory.size() < 2) {
            close();
        } else {
            tabHistory.pop();
            HistoryItem previousTab = tabHistory.peek();
            switchToTab(previousTab.getValue1(), previousTab.getValue2());
            clearIntent();
        }
    }

    private void close() {
        finish();
    }

    /**
     * The action and extras of the given intent are passed on to login; null passes nothing.
     */
    private void startLoginScreenAndFinish(Intent intent) {
        ApplicationState.clearLoginData(this);
        finish();
        Intent loginIntent = new Intent(this, LoginActivity.class);
        if (intent != null) {
            loginIntent.setAction(intent.getAction());
            loginIntent.putExtras(intent);
        }
        startActivity(loginIntent);
    }

    /**
     * No tab is added when newTabSpec returns null or resources is not yet set.
     */
    private void createTab(VZTabHost tabs, String tag, Intent content, Integer iconRes) {
        VZTabHost.TabSpec tab = tabs.newTabSpec(tag);
        if (tab != null && resources != null) {
            tab.setContent(content);
            tab.setIndicator(resources.getDrawable(iconRes));
            tabs.addTab(tab);
        }
    }

    /**
     * Same as createTab but with a text indicator; the spec is returned even when it was not
     * added, and may be null.
     */
    private VZTabHost.TabSpec createInteractiveTab(VZTabHost tabs, String tag, Intent content, Integer iconRes, String unreadMessages) {
        VZTabHost.TabSpec tab = tabs.newTabSpec(tag);
        if (tab != null && resources != null) {
            tab.setContent(content);
            tab.setIndicator(resources.getDrawable(iconRes), unreadMessages);
            tabs.addTab(tab);
        }
        return tab;
    }

    /**
     * Skipped when tabInfo has no invisible class for the tag.
     */
    private void createInvisibleTab(VZTabHost tabs, String tag) {
        VZTabHost.TabSpec tab = tabs.newTabSpec(tag);
        Class<?> cls = tabInfo.getInvisibleTabClass(tag);
        if (tab != null && cls != null) {
            tab.setActivity(cls);
            tab.setIndicatorInvisible();
            tabs.addTab(tab);
        }
    }

    private void createInvisibleTabForVisibleTab(VZTabHost tabs, String tag) {
        VZTabHost.TabSpec tab = tabs.newTabSpec(tag);
        Intent intent = tabInfo.getTabIntent(tag);
        if (tab != null && intent != null) {
            Class<?> cls = null;
            try {
                // The class is looked up by the name of the intent's component, so the intent must
                // name one; an unknown class leaves cls null and no tab is added.
                cls = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) { }
            if (cls != null) {
                tab.setActivity(cls);
                tab.setIndicatorInvisible();
                tabs.addTab(tab);
            }
        }
    }

    /**
     * Connects when a chat_roster tab exists, chat is enabled and there is no connection yet;
     * disconnects when there is no chat_roster tab. With the tab present but chat disabled, an
     * open connection is left as it is.
     */
    private void updateChatConnection(VZTabHost tabs) {
        boolean chatEnabled = new Settings(this).getChatEnabled();
        if (tabs.getTabSpecByTag("chat_roster") != null && !chatManager.isConnected() && chatEnabled) {
            chatManager.connect();
        } else if (tabs.getTabSpecByTag("chat_roster") == null && chatManager.isConnected()) {
            chatManager.disconnect();
        }
    }

    /**
     * Sets the flag that makes onPause and onResume skip the tab callbacks until onNewIntent
     * clears it, then starts this activity again.
     */
    private void clearIntent() {
        ApplicationState.CLEARING_SPLASH_ACTIVITY_INTENT.set();
        startActivity(new Intent(this, SplashActivity.class));
    }

    /**
     * The old id is read before history changes, and the tab on top of history is deactivated
     * before the update. onActivate is sent only when history already had a current tab;
     * userIsGoingBack is reset after onActivate has seen it.
     */
    @Override
    public void onTabChanged(String tabId) {
        String oldTabId = getCurrentTabId();

        fireOnDeactivateCurrentTab();

        updateTabHistory(tabId);
        
        if (oldTabId != null) {
            fireOnActivate(tabId);
        }

        userIsGoingBack = false;

        disableFullscreen();
    }

    /**
     * This intent is stored with invisible tabs in history, so going back can reopen them with it.
     */
    private Intent getCurrentTabIntent() {
        Activity activity = getCurrentActivity();
        return activity == null ? null : activity.getIntent();
    }

    private void fireOnDeactivateCurrentTab() {
        Activity currentTab = getCurrentTabActivity();
        if (currentTab instanceof Activatable) {
            ((Activatable) currentTab).onDeactivate();
        }
    }
    
    private void fireOnActivateCurrentTab() {
        fireOnActivate(getCurrentTabId());
    }

    /**
     * Looks up the activity for the tag on top of history; any exception, such as a missing spec,
     * gives null.
     */
    private Activity getCurrentTabActivity() {
        Activity activity = null;
        if (!tabHistory.isEmpty()) {
        	String currentTab = tabHistory.peek().getValue1();
            try {
            	String tabID = getTabHost().getTabSpecByTag(currentTab).getTag();
                activity = getTabHost().getActivityOfTab(tabID);
            } catch (Exception e) {
            }
        }

        return activity;
    }

    private String getCurrentTabId() {
    	return tabHistory.isEmpty() ? null : tabHistory.peek().getValue1();
    }

    /**
     * Any pending currentIntent is dropped here; a tab activity that is not Activatable gets no
     * call.
     */
    private void fireOnActivate(String tabId){
    	 if (tabId!=null){
    		 Activity currentTab = getTabHost().getActivityOfTab(tabId);
    		 if (currentIntent != null) 
    			 currentIntent = null;
    		 if (currentTab instanceof Activatable)
    			 ((Activatable) currentTab).onActivate(userIsGoingBack);
    	 }
    	 
     }

    /**
     * A visible tab makes history just that tab; an invisible one is pushed with the current tab's
     * intent, except when going back, since goBackOneTab has already popped. Example: home, then
     * invisible A, then B gives [home, A, B]; GoBack pops B and shows A without pushing it again.
     */
    private void updateTabHistory(String tag) {
        if (isTabVisible(tag)) {
            tabHistory.clear();
            tabHistory.push(HistoryItem.create(tag, null));
        } else if (!userIsGoingBack) {
            tabHistory.push(HistoryItem.create(tag, getCurrentTabIntent()));
        }
        // Each switch to ticker records one tracking event whose label says whether it came from a
        // Bfstart intent, then clears that mark.
        if (tag.equals("ticker")){
        	if (fromGrapevine)
        		Omniture.track("friendticker", "Bfstart", null);
        	else
        		Omniture.track("friendticker", "tabstart", null);
        	fromGrapevine=false;
        }
	}

    /**
     * Every tab but more opens the tab bar dialog; selectedTab is updated even for more.
     */
    @Override
    public void onTabLongClicked(String tabId) {
        selectedTab = tabId;
        if (!tabId.equals("more")) {
            showDialog(TABBAR_DIALOG_ID);
        }
    }
    
    /**
     * Visible means a spec with this tag has a non-null indicator; unknown tags give false.
     */
    private boolean isTabVisible(String tag) {
        List<VZTabHost.TabSpec> tabSpecs = getTabHost().getTabSpecs();
        boolean visible = false;
        for (VZTabHost.TabSpec tabSpec : tabSpecs) {
            if (tabSpec.getTag().equals(tag) && tabSpec.getIndicator() != null) {
                visible = true;
                break;
            }
        }
        return visible;
    }
}
