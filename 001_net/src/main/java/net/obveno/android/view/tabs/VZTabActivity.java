package net.obveno.android.view.tabs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Bundle;
import android.view.KeyEvent;

import net.obveno.android.tools.StyledResources;

/**
 * Activity whose content view holds a {@link VZTabHost} with id android:id/tabhost; its tabs are
 * activities of this group's LocalActivityManager.
 */
public class VZTabActivity extends ActivityGroup {

    private VZTabHost tabHost;
    private String defaultTab;

    /**
     * The tab shown after onCreate if none was selected by then.
     */
    public void setDefaultTab(String tag) {
        defaultTab = tag;
    }

    /**
     * The tabs' activities are themed on top of this one, so it takes the signed-in network's theme
     * as every StyledActivity does.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, so the theme is set before any view or tab activity is created.
        setTheme(StyledResources.getActivityTheme(this));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Runs inside setContentView, so tabs can be added right after it. The layout must hold a
        // VZTabHost with this id, or this fails.
        tabHost = (VZTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(getLocalActivityManager());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A tab selected during onCreate is kept; addTab already makes the first tab added
        // current.
        if (tabHost != null && tabHost.getCurrentTab() == -1 && defaultTab != null) {
            tabHost.setCurrentTabByTag(defaultTab);
        }
    }

    /**
     * A key that no view of the current tab took (Back, when no view of it has the focus) goes to the
     * tab's activity first, as an activity group hands keys to its current activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Activity current = getCurrentActivity();
        // If the tab's activity returns true the key is consumed; otherwise ActivityGroup handles
        // it, and Back then ends this activity.
        return current != null && current.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    public VZTabHost getTabHost() {
        return tabHost;
    }

    public VZTabHost.TabWidget getTabWidget() {
        return tabHost.getTabWidget();
    }
}
