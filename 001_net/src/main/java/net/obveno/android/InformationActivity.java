/*
 * Keeps one layout with three panels: the link list, the about panel and a web view. The list is
 * visible at first. onClick hides the list, then either shows the about panel or loads the chosen
 * page's address from StyledResources into the web view. gotoRootScreen returns to the list; it is
 * called by Back while a panel is open, and when the tab is activated other than by going back.
 */
package net.obveno.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.StyledActivity;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;

/**
 * Imprint, terms, privacy, code of conduct (the network's pages, in a web view) and about (the
 * app's version). Back returns from a page to the list.
 */
public class InformationActivity extends StyledActivity implements Activatable, View.OnClickListener {

    private View mainView;
    private View aboutView;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information_activity);
        mainView = findViewById(R.id.information_main);
        aboutView = findViewById(R.id.information_about);
        webView = (WebView) findViewById(R.id.information_webview);
        for (int id : new int[] { R.id.information_impressum, R.id.information_agb, R.id.information_privacy,
                R.id.information_code_of_conduct, R.id.information_item_about }) {
            findViewById(id).setOnClickListener(this);
        }
        ((TextView) findViewById(R.id.version)).setText(getString(R.string.version, Utils.getVersion(this)));
    }

    @Override
    public void onClick(View v) {
        mainView.setVisibility(View.GONE);
        if (v.getId() == R.id.information_item_about) {
            aboutView.setVisibility(View.VISIBLE);
            return;
        }
        // Default for information_impressum, the only clicked id not tested below.
        String page = "config_legal_impressum";
        if (v.getId() == R.id.information_agb) {
            page = "config_legal_terms";
        } else if (v.getId() == R.id.information_privacy) {
            page = "config_legal_privacy";
        } else if (v.getId() == R.id.information_code_of_conduct) {
            page = "config_legal_codex";
        }
        // The page address comes from the network's styled resources, so each network can show its
        // own pages.
        webView.loadUrl(new StyledResources(this).getString(page));
        webView.setVisibility(View.VISIBLE);
    }

    private void gotoRootScreen() {
        // Both panels are hidden, since either one may be the one open.
        webView.setVisibility(View.GONE);
        aboutView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while a panel hides the list; from the list it goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mainView.getVisibility() != View.VISIBLE) {
            gotoRootScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivate(boolean isGoingBack) {
        // When the user returns to this tab by going back, the open panel stays as it was.
        if (!isGoingBack) {
            gotoRootScreen();
        }
    }

    @Override
    public void onDeactivate() {
    }
}
