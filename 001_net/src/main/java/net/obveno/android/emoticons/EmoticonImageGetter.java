/*
 * Turns each img src emitted by EmoticonPreprocessor, a decimal emoticon id, into a drawable for
 * Html rendering. A non-numeric src, or an id with no drawable for the chosen network, yields
 * null.
 */
package net.obveno.android.emoticons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

public class EmoticonImageGetter implements Html.ImageGetter {
	private final Context context;
	
	public EmoticonImageGetter(Context context) {
		this.context = context;
	}

	public Drawable getDrawable(final String src) {
		int emoticonId = 0;
		try {
			emoticonId = Integer.parseInt(src);
		} catch (final NumberFormatException e) {
			return null;
		}
		final int resID = EmoticonResources.getFromId(context, emoticonId);
		if (resID == 0)
			return null;
		final Drawable drawable = context.getResources().getDrawable(resID);
		if(drawable == null)
			return null;
		// Without bounds the drawable has zero size and nothing would show in the text.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable
				.getIntrinsicHeight());
		return drawable;
	}
}
