package net.obveno.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.obveno.android.tools.StyledResources;

/**
 * Error screen, in the network's dialog theme, of a failed connection to the server
 * (ExceptionController.handleRpcException): shows the message it is given; OK or Back close it.
 */
public class ErrorActivity extends Activity {

    /** The message, already formatted with R.string.error_rpc_template. */
    public static final String EXTRA_ERROR_MESSAGE = "error_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the views built from the
        // layout already use the dialog theme.
        setTheme(StyledResources.getDialogTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_activity);
        ((TextView) findViewById(R.id.tv_error)).setText(getIntent().getStringExtra(EXTRA_ERROR_MESSAGE));
        // Back closes the screen through the Activity default, and OK does the same with finish().
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
