/*
 * Shows a list rebuilt from the application's tab info on every activation, with three fixed
 * entries appended after the tabs. Each item carries a tag that onItemClick routes: the logout tag
 * opens the confirmation dialog, every other tag becomes a tab-switch intent. Logging out calls
 * the API client, whose callbacks arrive on the request's thread, so each one moves back onto the
 * UI thread before touching dialogs. Success leaves for the splash screen; any failure dismisses
 * the progress dialog and reports it through ExceptionController.
 */
package net.obveno.android;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import net.obveno.android.adapters.SimpleListAdapter;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.dialogs.ConfirmationDialog;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.model.SimpleListItem;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.StyledActivity;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.tabs.VZTabInfo;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

/**
 * The last tab: the tabs that are not in the tab bar, then settings, information and log out. The
 * list is built on each activation, since the tab bar may have changed.
 */
public class MoreActivity extends StyledActivity implements Activatable, AdapterView.OnItemClickListener {

    /**
     * Checked before any tab tag in onItemClick, so a tab with this tag would open the logout
     * dialog instead.
     */
    private static final String ITEM_LOGOUT = "logout";

    private SimpleListAdapter adapter;
    private ConfirmationDialog logoutDialog;
    private ProgressDialog logoutProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity);
        // Created once and refilled on each activation.
        adapter = new SimpleListAdapter(this, R.layout.more_list_item);
        ListView list = (ListView) findViewById(R.id.more_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // Built once and reused; its message id is looked up by name through StyledResources.
        logoutDialog = new ConfirmationDialog(this, R.string.logout,
                new StyledResources(this).getStringId("really_logout"), new View.OnClickListener() {
                    public void onClick(View v) {
                        logout();
                    }
                });
    }

    @Override
    public void onActivate(boolean isGoingBack) {
        VZTabInfo tabInfo = ((VZApplication) getApplication()).getTabInfo();
        // Without clearing, each activation would append the whole list again.
        adapter.clear();
        for (String tab : tabInfo.getAvailableTabs()) {
            // The tab's own name and drawable are shown, and its tag is what onItemClick later
            // switches to.
            adapter.add(new SimpleListItem(tabInfo.getTabName(tab), null, tabInfo.getTabDrawable(tab), true, tab));
        }
        // Settings and information use invisible tab tags, so they open through the same tab
        // switch.
        adapter.add(new SimpleListItem(getString(R.string.my_settings), null, null, true, VZTabInfo.INVISIBLE_TAB_SETTINGS));
        adapter.add(new SimpleListItem(getString(R.string.my_info), null, null, true, VZTabInfo.INVISIBLE_TAB_INFORMATION));
        adapter.add(new SimpleListItem(getString(R.string.logout), null, null, true, ITEM_LOGOUT));
        // The adapter is told only once, after all items are added.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are looked up by position, so the order added in onActivate is the order clicked.
        String tag = ((SimpleListItem) adapter.getItem(position)).getTag();
        if (ITEM_LOGOUT.equals(tag)) {
            logoutDialog.show();
        } else {
            startActivity(Utils.getTabSwitchIntent(tag));
        }
    }

    /** Ends the session at the server, then SplashActivity clears the login data and shows login. */
    private void logout() {
        // A new dialog per attempt, dismissed in each of the three callbacks.
        logoutProgressDialog = new ProgressDialog(this, R.string.progress_logging_out);
        logoutProgressDialog.show();
        // logout's callback comes on the request's thread
        VZApiClient.getInstance(this).logout(new VZRpcCallback<VZCommonResponse>() {
            public void onSuccess(VZCommonResponse result) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        logoutProgressDialog.dismiss();
                        goToSplashScreen();
                    }
                });
            }

            public void onVZServerException(VZServerException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        logoutProgressDialog.dismiss();
                        // A server-side failure is reported and the user stays on this tab.
                        ExceptionController.handleException(MoreActivity.this, ExceptionController.ERROR_LOGOUT_FAILED);
                    }
                });
            }

            // Final because the Runnable below reads it.
            public void onRpcException(final RpcException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        logoutProgressDialog.dismiss();
                        ExceptionController.handleRpcException(MoreActivity.this, ExceptionController.ERROR_LOGOUT_FAILED, e);
                    }
                });
            }
        });
    }
}
