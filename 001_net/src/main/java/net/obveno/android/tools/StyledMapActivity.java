/*
 * Map-activity counterpart of StyledActivity: applies the stored network's theme before
 * super.onCreate and answers the back key by starting the go-back intent rather than finishing.
 */
package net.obveno.android.tools;

import android.os.Bundle;
import android.view.KeyEvent;

import com.google.android.maps.MapActivity;

public class StyledMapActivity extends MapActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        setThemeForNetwork();
        super.onCreate( savedInstanceState );
    }

    protected boolean isRouteDisplayed() {
        // MapActivity requires this method; false tells it that no route is shown on the map.
        return false;
    }

    protected void setThemeForNetwork() {
        setTheme( StyledResources.getActivityTheme( this ) );
    }

    protected void setThemeForNetwork( int network ) {
        setTheme( StyledResources.getActivityTheme(this, network) );
    }

    /**
     * Catch keypress "back".
     */

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            // Returning true consumes the key, so the default back handling never runs.
            goBack();
            return true;
        }

        return super.onKeyDown( keyCode, event );
    }


    protected void goBack() {
        startActivity( Utils.getGoBackIntent( this ) );
    }

    protected void goToSplashScreen() {
        startActivity(Utils.getRestartAtLoginIntent(this));
    }
}
