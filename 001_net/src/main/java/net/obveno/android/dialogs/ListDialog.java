package net.obveno.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ListView;

import net.obveno.android.R;
import net.obveno.android.adapters.JSONAdapter;
import net.obveno.android.tools.JSONAdapterOnScrollListener;
import net.obveno.android.tools.StyledResources;

/**
 * This dialog is used to display a list of different values and to be able to
 * select one of them. The caller has to pass an adapter and a listener for the
 * selection value.
 */
public class ListDialog extends Dialog {

	/**
	 * Constructs an ListDialog for the given arguments.
	 *
	 * @param context The context to use.
	 * @param titleResourceId The title of the created dialog.
	 * @param listAdapter The {@link JSONAdapter} of the list view inside the dialog.
	 * @param itemClickListener The {@link AdapterView.OnItemClickListener} that is to be
	 * 		called when an item was clicked in the list view inside the dialog.
	 */
	public ListDialog(Context context, int titleResourceId, JSONAdapter listAdapter, AdapterView.OnItemClickListener itemClickListener) {

		// Unlike the other dialogs, the view is built in the constructor, so the list is ready as
		// soon as the dialog is constructed.
		super(context, StyledResources.getDialogTheme(context));

		// The UI
		setContentView(R.layout.list_dialog);
		setTitle(titleResourceId);

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(listAdapter);
		lv.setOnItemClickListener(itemClickListener);
		// Scrolling is tied to the same adapter so it can react as the list nears its end.
		lv.setOnScrollListener(new JSONAdapterOnScrollListener(listAdapter));
	}
}
