/*
 * Base activity that applies the theme for the stored network before creation, and turns the back
 * key into starting the activity from Utils.getGoBackIntent instead of finishing.
 */
package net.obveno.android.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class StyledActivity extends Activity {


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // setTheme must run before super.onCreate so the window and views are built with the
        // network theme.
        setThemeForNetwork();
        super.onCreate( savedInstanceState );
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
