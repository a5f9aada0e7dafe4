/*
 * Shows birthdays as a summary line plus at most three clickable rows, each preceded by a divider.
 * When there are more entries, a final row opens a list dialog of every entry. setBirthdays is the
 * only entry point: it writes the count into the summary and rebuilds the rows from scratch.
 * Inline rows keep their JSON object as the view tag, while the dialog reads entries back from its
 * adapter by position. Both click paths start the profile intent from Utils with the entry's
 * userId.
 */
package net.obveno.android.view.teasers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.adapters.JSONAdapter;
import net.obveno.android.dialogs.ListDialog;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.Box;
import net.obveno.android.view.BoxItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class BirthdaysTeaser extends Box implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Limit on inline rows: with 5 entries, rows 0 to 2 are shown and the more row opens a dialog
	 * listing all 5.
	 */
	private static final int MAX_BIRTHDAYS_TEASED = 3;

	private LinearLayout teaserList;
	private JSONAdapter moreBirthdaysDialogAdapter;
	private ListDialog moreBirthdaysDialog;
	
	public BirthdaysTeaser(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public BirthdaysTeaser(Context context) {
		super(context);
		init();
	}

	private void init() {
		Context context = getContext();
		LayoutInflater.from(context).inflate(R.layout.birthdays_teaser, this, true);
		setTitle(new StyledResources(context).getString("birthdays_title"));
		teaserList = (LinearLayout) findViewById(android.R.id.list);
		
		// Maps android_fullname and daysLeft onto the fullname and when views of each dialog item;
		// the key-type array is a fresh int[2], so both of its entries are 0.
		moreBirthdaysDialogAdapter = new JSONAdapter(
				context,
				R.layout.birthdays_teaser_list_item,
				new String[] {"android_fullname", "daysLeft"},
				new int[2],
				new int[] {R.id.fullname, R.id.when} 
			);
		
		// Passing this as the item listener routes taps in the dialog to onItemClick.
		moreBirthdaysDialog = new ListDialog(getContext(), R.string.birthdays, moreBirthdaysDialogAdapter, this);
	}
	
	public void setBirthdays(JSONArray birthdays) {
		int count = birthdays.length();
		// The summary uses the full count, not only the rows shown.
		setSummary(count);
		createBirthdayViews(birthdays);
	}

	private void createBirthdayViews(JSONArray birthdays) {
		// Clearing first makes repeated calls replace the rows instead of appending to them.
		teaserList.removeAllViews();
		
		int count = birthdays.length();
		
		for (int i = 0; i < Math.min(MAX_BIRTHDAYS_TEASED, count); i++)
			createBirthdayView(birthdays.optJSONObject(i));

		if (count > MAX_BIRTHDAYS_TEASED)
			createMoreView(birthdays);
	}

	private void createBirthdayView(JSONObject birthday) {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.birthdays_teaser_item, teaserList, false);
		((TextView) view.findViewById(R.id.fullname)).setText(birthday.optString("android_fullname"));
		((TextView) view.findViewById(R.id.when)).setText(birthday.optString("daysLeft"));
		// The tag carries the JSON entry so onClick can read its userId later.
		view.setTag(birthday);
		view.setOnClickListener(this);
		teaserList.addView(createDivider(context));
		teaserList.addView(view);
	}

	private ImageView createDivider(Context context) {
		ImageView divider = new ImageView(context);
		divider.setImageResource(android.R.drawable.divider_horizontal_bright);
		return divider;
	}

	private void createMoreView(JSONArray birthdays) {
		Context context = getContext();
		BoxItem moreView = new BoxItem(context);
		moreView.setText(R.string.birthdays_more);
		moreView.setClickable(true);
		moreView.setFocusable(true);
		moreView.setBackgroundResource(new StyledResources(context).getDrawableId("clickable"));		
		// The dialog adapter receives the whole array, including the entries already shown inline.
		moreBirthdaysDialogAdapter.setItems(birthdays);
		moreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moreBirthdaysDialog.show();
			}	
		});
		teaserList.addView(createDivider(context));
		teaserList.addView(moreView);
	}

	private void setSummary(int count) {
		TextView tvSummary = (TextView) findViewById(android.R.id.text1);
		String summary;

		// Only a count of exactly 1 uses the singular text; 0 and anything above 1 go through the
		// plural format, so 4 fills the plural template with 4.
		if (count == 1)
			summary = new StyledResources(getContext()).getString("birthdays_text_singular");
		else {
			summary = String.format(new StyledResources(getContext()).getString("birthdays_text_plural"), count);
		}

		tvSummary.setText(summary);
	}

	@Override
	public void onClick(View v) {
		// View a birthday's user's profile
		String userID = ((JSONObject) v.getTag()).optString("userId", null);
		if (userID != null) {
			getContext().startActivity(Utils.getViewProfileInTabIntent(userID));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// View a 'more' birthday's user's profile
		String userID = moreBirthdaysDialogAdapter.getItem(position).optString("userId");
		if (userID != null) {
			getContext().startActivity(Utils.getViewProfileInTabIntent(userID));
			// The dialog is closed only after the profile activity has been started.
			moreBirthdaysDialog.dismiss();
		}
	}
}
