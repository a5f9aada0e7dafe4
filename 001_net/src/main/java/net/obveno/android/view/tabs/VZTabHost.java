/*
 * Tab host that keeps a list of tab specs, shows one tab's activity at a time in the tabcontent
 * frame and marks the matching indicator in the tabs strip. setup must run before any tab is
 * added, because addTab and clearAllTabs use the widget and the content frame it looks up.
 * Switching goes through setCurrentTab, reached from indicator clicks, the widget, a tag lookup or
 * the automatic selection of the first added tab. currentTab and currentIntent together decide
 * whether a switch restarts the tab's activity or does nothing.
 */
package net.obveno.android.view.tabs;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.obveno.android.R;
import net.obveno.android.VZApplication;

/**
 * Tab container of {@link VZTabActivity}: each tab is an activity started by intent through the
 * LocalActivityManager, with the tab tag as its id. Tabs with an indicator show in the tab widget in
 * the order they were added; tabs without one are hidden and only reached by tag.
 */
public class VZTabHost extends LinearLayout {

    public interface OnTabChangeListener {
        void onTabChanged(String tabId);
    }

    public interface OnTabLongClickListener {
        void onTabLongClicked(String tabId);
    }

    /**
     * A spec's list index is its tab index; addTab captures it in the indicator's click listener.
     */
    private List<TabSpec> tabSpecs = new ArrayList<TabSpec>();
    // The intent the current tab was last started with.
    private Intent currentIntent;
    private TabWidget tabWidget;
    private FrameLayout tabContent;
    private LocalActivityManager activityManager;
    /**
     * -1 means no tab is shown; addTab then selects the first tab, and VZTabActivity uses it to
     * apply its default tab.
     */
    private int currentTab = -1;
    private OnTabChangeListener onTabChangeListener;
    private OnTabLongClickListener onTabLongClickListener;

    public VZTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(LocalActivityManager activityManager) {
        this.activityManager = activityManager;
        // The layout must hold a TabWidget with id tabs and a FrameLayout with id tabcontent, or
        // these casts fail.
        tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        // Back-reference used by TabWidget.setCurrentTab.
        tabWidget.host = this;
        tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
    }

    public TabSpec newTabSpec(String tag) {
        return new TabSpec(tag);
    }

    public void addTab(TabSpec tabSpec) {
        final String tag = tabSpec.tag;
        final int index = tabSpecs.size();
        tabSpecs.add(tabSpec);
        if (tabSpec.indicator != null) {
            tabSpec.indicator.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    setCurrentTab(index);
                }
            });
            // Returns true even without a listener, so a long press never also fires the click.
            tabSpec.indicator.setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (onTabLongClickListener != null) {
                        onTabLongClickListener.onTabLongClicked(tag);
                    }
                    return true;
                }
            });
            tabWidget.addView(tabSpec.indicator);
        }
        // The first tab added is shown at once and its activity started, whether or not it has an
        // indicator.
        if (currentTab == -1) {
            setCurrentTab(0);
        }
    }

    public void clearAllTabs() {
        // Only views and specs are cleared; the started activities stay in the
        // LocalActivityManager under their tags, and currentIntent is kept.
        tabWidget.removeAllViews();
        tabContent.removeAllViews();
        tabSpecs.clear();
        currentTab = -1;
    }

    public List<TabSpec> getTabSpecs() {
        return tabSpecs;
    }

    public TabSpec getTabSpecByTag(String tag) {
        int location = getTabLocation(tag);
        return location == -1 ? null : tabSpecs.get(location);
    }

    public int getTabLocation(String tag) {
        for (int i = 0; i < tabSpecs.size(); i++) {
            // With duplicate tags the first spec wins.
            if (tabSpecs.get(i).tag.equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    public Activity getActivityOfTab(String tag) {
        // Null when no activity was started under this tag.
        return activityManager.getActivity(tag);
    }

    public TabWidget getTabWidget() {
        return tabWidget;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTabByTag(String tag) {
        // An unknown tag gives -1, which setCurrentTab ignores.
        setCurrentTab(getTabLocation(tag));
    }

    public void setOnTabChangedListener(OnTabChangeListener listener) {
        onTabChangeListener = listener;
    }

    public void setOnTabLongClickListener(OnTabLongClickListener listener) {
        onTabLongClickListener = listener;
    }

    /**
     * Shows the tab's activity, as the LocalActivityManager keeps it: an intent for the same activity
     * keeps the running one, which gets the intent in onNewIntent if it is singleTop. The current tab
     * is started again only when it was given a new intent.
     */
    public void setCurrentTab(int index) {
        if (index < 0 || index >= tabSpecs.size()) {
            return;
        }
        TabSpec spec = tabSpecs.get(index);
        // A spec's own intent takes precedence over its activity class; without one a fresh Intent
        // is built on every call.
        Intent intent = spec.intent != null ? spec.intent : new Intent(getContext(), spec.activity);
        // Identity, not equals: reselecting a tab with a fixed intent returns here, while a
        // class-only tab has a new intent each time and always goes on to startActivity.
        if (index == currentTab && intent == currentIntent) {
            return;
        }
        currentIntent = intent;
        // The tag is the activity's id, so the manager reuses or restarts the same activity for
        // it.
        View view = activityManager.startActivity(spec.tag, intent).getDecorView();
        tabContent.removeAllViews();
        tabContent.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        currentTab = index;
        // Child i of the widget is marked for tab index i, so this lines up only while hidden tabs
        // come after every tab with an indicator; e.g. with tabs A, B and hidden C, selecting C
        // marks neither A nor B.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            tabWidget.getChildAt(i).setSelected(i == index);
        }
        if (onTabChangeListener != null) {
            // Called after the new content is in place, with the tag, not the index.
            onTabChangeListener.onTabChanged(spec.tag);
        }
    }

    /**
     * The strip of visible tab indicators; setCurrentTab switches the host, hidden tabs (whose
     * index is past the last indicator) included.
     */
    public static class TabWidget extends LinearLayout {
        private VZTabHost host;

        public TabWidget(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setCurrentTab(int index) {
            host.setCurrentTab(index);
        }
    }

    /**
     * Inner class, so indicators are inflated with the host's context and the tab widget.
     */
    public class TabSpec {
        private String tag;
        private View indicator;
        private TextView interactiveView;
        private Intent intent;
        private Class<?> activity;

        private TabSpec(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

        public TabSpec setContent(Intent intent) {
            this.intent = intent;
            return this;
        }

        public TabSpec setIndicator(Drawable icon) {
            // The indicator must be set before addTab; a later setIndicator is never added to the
            // widget.
            indicator = inflateIndicator(R.layout.main_tab_indicator, icon);
            return this;
        }

        /**
         * An indicator with a counter badge, updated later through setInteractiveView.
         */
        public TabSpec setIndicator(Drawable icon, String badgeText) {
            indicator = inflateIndicator(R.layout.main_tab_interactive_indicator, icon);
            interactiveView = (TextView) indicator.findViewById(android.R.id.text1);
            setInteractiveView(badgeText);
            return this;
        }

        public void setInteractiveView(String badgeText) {
            // Only valid on specs built with the badge overload, since interactiveView is set only
            // there.
            interactiveView.setText(badgeText);
            // Exactly "0" hides the badge; any other text, including "", shows it.
            interactiveView.setVisibility("0".equals(badgeText) ? View.GONE : View.VISIBLE);
        }

        public TabSpec setIndicatorInvisible() {
            indicator = null;
            return this;
        }

        public Object getIndicator() {
            return indicator;
        }

        public TabSpec setActivity(Class<?> activity) {
            this.activity = activity;
            return this;
        }

        public Class<?> getActivity() {
            return activity;
        }

        /** The tab's icon and, under it, its name from the app's tab info. */
        private View inflateIndicator(int layout, Drawable icon) {
            // The widget is passed only for layout params; addTab attaches the view.
            View view = LayoutInflater.from(getContext()).inflate(layout, tabWidget, false);
            ((ImageView) view.findViewById(android.R.id.icon)).setImageDrawable(icon);
            // The application object must be a VZApplication, or this cast fails.
            VZTabInfo tabInfo = ((VZApplication) getContext().getApplicationContext()).getTabInfo();
            ((TextView) view.findViewById(android.R.id.title)).setText(tabInfo.getTabName(tag));
            return view;
        }
    }
}
