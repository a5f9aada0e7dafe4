/*
 * Presents a fixed grid of emoticon views and reports each tap back to the code that opened it.
 * The constructor stores two caller callbacks, and onCreate registers this dialog as the click
 * listener on every cell and as its own dismiss listener. A tap first hands the tapped view to the
 * caller's click listener and then closes the dialog. Closing, by a tap or any other way, then
 * reaches the caller's dismiss listener.
 */
package net.obveno.android.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import net.obveno.android.R;
import net.obveno.android.tools.StyledResources;

/**
 * Provide grid of all available emoticons.
 */
public class EmoticonDialog extends FancyDialog implements View.OnClickListener, DialogInterface.OnDismissListener {

	/**
	 * Public identifier with the value 3, kept alongside the dialog class for callers to use.
	 */
	public static final int DIALOG = 3;

	/**
	 * Receives the tapped cell view; the caller tells emoticons apart by the view's id.
	 */
	private View.OnClickListener clickListener;
	/**
	 * Told about every dismissal, not only those that follow a tap.
	 */
	private DialogInterface.OnDismissListener dismissListener;

	/**
	 * Both listeners are used without null checks, so a null argument fails at the first tap or
	 * dismissal.
	 */
	public EmoticonDialog(Context context, View.OnClickListener clickListener,
			DialogInterface.OnDismissListener dismissListener) {
		// The dialog theme comes from the context, and FancyDialog reads its title colour and text
		// appearance from it.
		super(context, StyledResources.getDialogTheme(context));
		this.clickListener = clickListener;
		this.dismissListener = dismissListener;

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FancyDialog's override inflates the layout into its own container below the custom
		// title, so the emoticon ids are looked up inside that container.
		setContentView(R.layout.emoticon_dialog);
		setTitle(R.string.emoticon_dialog_title);

		// Registers this instance so that onDismiss can forward to the stored listener; otherwise
		// dismissals would not reach the caller.
		setOnDismissListener(this);

		// row 0:
		findViewById(R.id.emoticon_0_0).setOnClickListener(this);
		// Every id listed here must exist in emoticon_dialog, or findViewById returns null and
		// onCreate throws.
		findViewById(R.id.emoticon_0_1).setOnClickListener(this);
		findViewById(R.id.emoticon_0_2).setOnClickListener(this);
		findViewById(R.id.emoticon_0_3).setOnClickListener(this);
		findViewById(R.id.emoticon_0_4).setOnClickListener(this);
		findViewById(R.id.emoticon_0_5).setOnClickListener(this);
		findViewById(R.id.emoticon_0_6).setOnClickListener(this);
		findViewById(R.id.emoticon_0_7).setOnClickListener(this);
		findViewById(R.id.emoticon_0_8).setOnClickListener(this);
		// row 1:
		findViewById(R.id.emoticon_1_0).setOnClickListener(this);
		findViewById(R.id.emoticon_1_1).setOnClickListener(this);
		findViewById(R.id.emoticon_1_2).setOnClickListener(this);
		findViewById(R.id.emoticon_1_3).setOnClickListener(this);
		findViewById(R.id.emoticon_1_4).setOnClickListener(this);
		findViewById(R.id.emoticon_1_5).setOnClickListener(this);
		findViewById(R.id.emoticon_1_6).setOnClickListener(this);
		findViewById(R.id.emoticon_1_7).setOnClickListener(this);
		findViewById(R.id.emoticon_1_8).setOnClickListener(this);
		// row 2:
		findViewById(R.id.emoticon_2_0).setOnClickListener(this);
		findViewById(R.id.emoticon_2_1).setOnClickListener(this);
		findViewById(R.id.emoticon_2_2).setOnClickListener(this);
		findViewById(R.id.emoticon_2_3).setOnClickListener(this);
		findViewById(R.id.emoticon_2_4).setOnClickListener(this);
		findViewById(R.id.emoticon_2_5).setOnClickListener(this);
		findViewById(R.id.emoticon_2_6).setOnClickListener(this);
		findViewById(R.id.emoticon_2_7).setOnClickListener(this);
		findViewById(R.id.emoticon_2_8).setOnClickListener(this);
		// row 3:
		findViewById(R.id.emoticon_3_0).setOnClickListener(this);
		findViewById(R.id.emoticon_3_1).setOnClickListener(this);
		findViewById(R.id.emoticon_3_2).setOnClickListener(this);
		findViewById(R.id.emoticon_3_3).setOnClickListener(this);
		findViewById(R.id.emoticon_3_4).setOnClickListener(this);
		findViewById(R.id.emoticon_3_5).setOnClickListener(this);
		// row 4:
		findViewById(R.id.emoticon_4_0).setOnClickListener(this);
		findViewById(R.id.emoticon_4_1).setOnClickListener(this);
		findViewById(R.id.emoticon_4_2).setOnClickListener(this);
		findViewById(R.id.emoticon_4_3).setOnClickListener(this);
		findViewById(R.id.emoticon_4_4).setOnClickListener(this);
		findViewById(R.id.emoticon_4_5).setOnClickListener(this);
		findViewById(R.id.emoticon_4_6).setOnClickListener(this);
		findViewById(R.id.emoticon_4_7).setOnClickListener(this);
		findViewById(R.id.emoticon_4_8).setOnClickListener(this);
		// row 5:
		findViewById(R.id.emoticon_5_0).setOnClickListener(this);
		findViewById(R.id.emoticon_5_1).setOnClickListener(this);
		findViewById(R.id.emoticon_5_2).setOnClickListener(this);
		findViewById(R.id.emoticon_5_3).setOnClickListener(this);
		findViewById(R.id.emoticon_5_4).setOnClickListener(this);	
	}

	/**
	 * Forwards first and dismisses second, so for one tap the caller's click listener runs before
	 * its dismiss listener.
	 */
	@Override
	public void onClick(View view) {
		clickListener.onClick(view);
		dismiss();
	}

	/**
	 * Also runs when the dialog is cancelled or closed without a tap; the caller's listener gets
	 * this dialog as its argument.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		dismissListener.onDismiss(dialog);
	}
}
