package net.obveno.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.melterel.framework.beans.Coupon;

import java.util.List;

import net.obveno.android.R;
import net.obveno.android.adapters.CouponAdapter;
import net.obveno.android.tools.StyledResources;

/**
 * Lists the coupons of one location to select one of them. The click position is the index in the
 * list given to {@link #setItems(List)}; the dialog closes before the listener is called.
 */
public class MelterelSelectionDialog extends Dialog {

	private CouponAdapter adapter;

	public MelterelSelectionDialog(Context context, final AdapterView.OnItemClickListener itemClickListener) {
		super(context, StyledResources.getDialogTheme(context));

		// Built in the constructor, so setItems() may be called before the first show.
		setContentView(R.layout.list_dialog);
		setTitle(R.string.melterel_available_coupons);

		adapter = new CouponAdapter(context, R.layout.coupon_item, true);
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Closed first, so the listener may open another dialog.
				dismiss();
				itemClickListener.onItemClick(parent, v, position, id);
			}
		});
	}

	public void setItems(List<Coupon> coupons) {
		// Old coupons are cleared before the new ones are set, and the list is redrawn once.
		adapter.clear();
		adapter.setItems(coupons);
		adapter.notifyDataSetChanged();
	}
}
