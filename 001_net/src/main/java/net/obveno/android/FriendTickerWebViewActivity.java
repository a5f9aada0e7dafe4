/*
 * Shows a web page whose address comes from the "url" intent extra, and loads a new address into
 * the same WebView when a new intent arrives. Load progress drives the refresh button, which is
 * shown spinning early in a load and hidden near its end.
 */
package net.obveno.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.view.RefreshButton;

public class FriendTickerWebViewActivity extends LoadingActivity implements Activatable {

public static final String EXTRA_URL  = "url";
private static final String TAG = FriendTickerWebViewActivity.class.getSimpleName();
private WebView myWebView;
private RefreshButton refreshButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friendticker_webview);
        
        refreshButton = (RefreshButton)findViewById(R.id.refresh);
        // The refresh button starts hidden until the first progress report.
        setLoading(false);
        
        myWebView = (WebView) findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        // The literal key equals EXTRA_URL.
        String url = getIntent().getExtras().getString( "url" );
        myWebView.setWebChromeClient(new WebChromeClient() {
               public void onProgressChanged(WebView view, int progress) {
                    // Progress runs from 0 to 100: at 10 or below the button is shown loading,
                    // above 90 it is hidden, and values in between leave it as it is.
                    if (progress <= 10) {
                    	setLoading(true);
                    }
                    
                    if (progress > 90) {
                    	setLoading(false);
                    }
               }
      	});
        
        myWebView.setWebViewClient(new WebViewClient() {
             public void onPageFinished(WebView view, String url) {
             }
         });
        
        myWebView.loadUrl(url);
    }

    @Override
    protected void onNewIntent( Intent intent )
    {
        // setIntent comes first so getIntent returns the new intent and its url, not the one that
        // started the activity.
        setIntent(intent);
        String url = getIntent().getExtras().getString( "url" );
        myWebView.loadUrl(url);
        super.onNewIntent(intent);
    }
    
	public void onActivate(final boolean isGoingBack) {
		return;
	}

	public void onDeactivate() {
		return;	
	}

	/**
	 * Loading shows the button and sets it loading; otherwise it is only made invisible, without
	 * calling setLoading(false) on it.
	 */
	public void setLoading(final boolean isLoading) {
    	if(isLoading){
			refreshButton.setVisibility(View.VISIBLE);
			refreshButton.setLoading(true);
		} else {
			refreshButton.setVisibility(View.INVISIBLE);
		}
	}
}
