package net.obveno.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The lines of a chat; styled text (emoticons, bold notices) keeps its spans.
 */
public class ChatAdapter extends ArrayAdapter<CharSequence> {

	public ChatAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	/**
	 * Replaces every line with the given ones.
	 */
	public void setItems(List<CharSequence> items) {
		clear();
		addAll(items);
	}
}
