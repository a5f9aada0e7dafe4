package net.obveno.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obveno.android.R;

/**
 * Dialog with a custom title layout.
 * 
 */
public class FancyDialog extends Dialog {

	/** content container linear layout */
	private LinearLayout layout;

	/** title text view */
	private TextView title;

	/**
	 * Constructor of FancyDialog.
	 * 
	 * @param context
	 *            Context, where the dialog is started
	 */
	public FancyDialog(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Constructor of FancyDialog.
	 * 
	 * @param context
	 *            Context, where the dialog is started
	 * @param theme
	 *            used theme with color information
	 */
	public FancyDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	/**
	 * Initializes content container linear layout and title text view
	 * 
	 * @param context
	 *            Context, where the dialog is started
	 */
	private void init(Context context) {
		// Must run before the window's content is set, which is why it happens in the constructor;
		// the custom title view replaces the system title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater;
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The shared container into which every content view is added below the custom title.
		layout = (LinearLayout) inflater.inflate(R.layout.fancy_dialog, null);

		title = (TextView) layout.findViewById(R.id.dialogTitle);

		// set color and text appearance specified by inflating context theme
		TypedArray styledParams = getContext().obtainStyledAttributes(null, R.styleable.FancyDialog);
		title.setBackgroundColor(context.getResources().getColor(styledParams.getResourceId(0, 0)));
		title.setTextAppearance(getContext(), styledParams.getResourceId(1, 0));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setTitle(int resid) {
		// Both setTitle overloads write to the custom title view, so the window title is never
		// used.
		title.setText(resid);
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title.setText(title);
	}

	@Override
	public void setContentView(View view) {
		// Each call appends to the same container, so calling it twice stacks both views.
		layout.addView(view);
		super.setContentView(layout);
	}

	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inflater;
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(layoutResID, null);
		layout.addView(view);
		super.setContentView(layout);
	}
}
