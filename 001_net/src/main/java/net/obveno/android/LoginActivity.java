package net.obveno.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import net.obveno.android.controllers.LoginController;
import net.obveno.android.dialogs.LoginDialog;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledActivity;
import net.obveno.android.tools.StyledResources;

/**
 * Network choice and sign-in. SplashActivity starts it, with its own action and extras, when the
 * network, the access token or the chat credentials are missing; once signed in, SplashActivity
 * starts again with that action and those extras (a shared photo goes on to the upload).
 */
public class LoginActivity extends StyledActivity implements LoginDialog.LoginDialogListener,
        LoginController.ExtendedLoginListener, View.OnClickListener {

    /**
     * Id for the sign-in dialog, used with showDialog, removeDialog and onCreateDialog.
     */
    private static final int DIALOG_LOGIN = 1;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash layout is reused because it holds the three network buttons.
        setContentView(R.layout.splash_activity);
        findViewById(R.id.btn_network_studi).setOnClickListener(this);
        findViewById(R.id.btn_network_mein).setOnClickListener(this);
        findViewById(R.id.btn_network_schueler).setOnClickListener(this);
    }

    /**
     * A network button: the network is stored first, since the API client, the dialogs' theme and
     * the chat credentials all depend on it.
     */
    @Override
    public void onClick(View v) {
        // Any view other than the two buttons below means the studi network, so the studi button
        // needs no test of its own.
        int network = StyledResources.NETWORK_ID_STUDI;
        if (v.getId() == R.id.btn_network_mein) {
            network = StyledResources.NETWORK_ID_MEIN;
        } else if (v.getId() == R.id.btn_network_schueler) {
            network = StyledResources.NETWORK_ID_SCHUELER;
        }
        new Settings(this).setNetworkAndSave(network);
        // A new dialog each time, in the chosen network's theme.
        removeDialog(DIALOG_LOGIN);
        showDialog(DIALOG_LOGIN);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A dialog is only made for DIALOG_LOGIN; any other id gets none.
        return id == DIALOG_LOGIN ? new LoginDialog(this, this) : null;
    }

    @Override
    public void onLoginDialogOk(String email, String password) {
        // The sign-in dialog is taken away while the request runs and is shown again only if it
        // fails.
        dismissDialog(DIALOG_LOGIN);
        progressDialog = new ProgressDialog(this, R.string.logging_in);
        progressDialog.show();
        LoginController.loginWithCredentials(this, email, password, this);
    }

    /** Back to the network choice. */
    @Override
    public void onLoginDialogCancel() {
        dismissDialog(DIALOG_LOGIN);
    }

    @Override
    public void onLoggedIn() {
        progressDialog.dismiss();
        Intent splash = new Intent(this, SplashActivity.class);
        // The original action and extras are passed on unchanged, so SplashActivity carries on
        // with whatever it was asked to do before sign-in.
        splash.setAction(getIntent().getAction());
        splash.putExtras(getIntent());
        startActivity(splash);
        // Finished, so Back from the next screen does not come back to sign-in.
        finish();
    }

    /** The error was shown already; the user may try again. */
    @Override
    public void onInvalidCredentials() {
        progressDialog.dismiss();
        showDialog(DIALOG_LOGIN);
    }

    @Override
    public void onError() {
        // Any other error is treated like wrong credentials: the progress ends and the dialog is
        // offered again.
        onInvalidCredentials();
    }

    /** Back leaves the app: SplashActivity would only send the user here again. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
