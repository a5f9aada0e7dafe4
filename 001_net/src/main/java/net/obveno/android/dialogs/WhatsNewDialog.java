/*
 * Shows the release notes string as HTML and closes when the button is pressed. Images in the text
 * are resolved by name from this package's drawables. Creating the dialog also records the app
 * version in settings through Utils.
 */
package net.obveno.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;

public class WhatsNewDialog extends Dialog {

	public static final int DIALOG_ID = 2;
	private Resources resources;

	public WhatsNewDialog(Context context) {
		super(context, StyledResources.getDialogTheme(context));
		
		resources = context.getResources();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.whatsnew_dialog);
		setTitle(R.string.whatsnew);
		
		TextView text = (TextView) findViewById(R.id.whatsnew_text);
		// The image getter resolves img tags; passing null as the tag handler means unknown tags
		// get no custom handling.
		text.setText(Html.fromHtml(resources.getString(R.string.whatsnew_text), new DialogImageGetter(), null));
		
		View btnClose = findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Written in onCreate, so the version is recorded as soon as the dialog is built, not when
		// it is closed.
		Utils.writeAppVersionToSettings(getContext());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Resolves image sources in the HTML text to drawables of this package.
	 */
	class DialogImageGetter implements Html.ImageGetter {
		public Drawable getDrawable(String src) {
			Drawable drawable = getResourceByName(src);
			if (drawable != null){
				// Bounds are set to the drawable's own size, because without them an image span
				// has no size to draw.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			}
			return drawable;
		}

		private Drawable getResourceByName(String drawableName) {
			// Names are looked up among the drawable resources of this fixed package name.
			String packageName = "net.obveno.android";
			int resId = resources.getIdentifier(drawableName, "drawable", packageName);
			// getIdentifier returns 0 for an unknown name, so an unmatched src yields a null
			// drawable and no bounds are set.
			if (resId == 0) {
				return null;
			}
			return resources.getDrawable(resId);
		}

	}
	
}
