/*
 * Collects an email and a password and reports them, or a cancel, to a LoginDialogListener. The
 * email field autocompletes from login names kept in Settings. Each OK click stores the typed
 * email at the front of that list before the listener is called.
 */
package net.obveno.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import net.obveno.android.R;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;

public class LoginDialog extends Dialog {

	public interface LoginDialogListener {
		public void onLoginDialogOk(String email, String password);

		public void onLoginDialogCancel();
	}

	private Settings settings;
	private LoginDialogListener dialogListener;
	/**
	 * Upper bound on the number of remembered login names.
	 */
	private static final int MAX_LOGIN_NAMES = 5;

	public LoginDialog(Context context, LoginDialogListener listener) {
		super(context, StyledResources.getDialogTheme(context));
		dialogListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_dialog);
		setTitle(R.string.login);

		settings = new Settings(getContext());

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				R.layout.login_dropdown_item, settings.getLoginNames());
		final EditText passwordView = (EditText) findViewById(R.id.et_password);
		final AutoCompleteTextView emailView = (AutoCompleteTextView) findViewById(R.id.et_email);
		emailView.setAdapter(adapter);
		// The keyboard action on the email field moves focus on to the password field instead of
		// finishing input.
		emailView.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		// The back key or a touch outside cancels the dialog, and that reaches the listener the
		// same way the cancel button does.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialogListener.onLoginDialogCancel();
			}
		});

		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String email = emailView.getText().toString();
				addLoginNameToSettings(email);
				dialogListener.onLoginDialogOk(email, passwordView.getText()
						.toString());
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reports the cancel without dismissing the dialog here.
				dialogListener.onLoginDialogCancel();
			}
		});

	}

	private void addLoginNameToSettings(String newEmail) {
		// Empty input is not remembered.
		if (TextUtils.isEmpty(newEmail)) {
			return;
		}
		ArrayList<String> logins = new ArrayList<String>(
				Arrays.asList(settings.getLoginNames()));

		// A name already in the list returns early and keeps its old position.
		if (logins.contains(newEmail)) {
			return;
		}
		
		// The list is kept newest first: with five names a to e, adding f gives f a b c d e, and
		// the sixth entry, e, is removed.
		logins.add(0,newEmail);
		if (logins.size() > MAX_LOGIN_NAMES) {
			logins.remove(MAX_LOGIN_NAMES);
		}
		
		settings.setLoginNames(logins.toArray(new String[0]));
		settings.save();
	}

}
