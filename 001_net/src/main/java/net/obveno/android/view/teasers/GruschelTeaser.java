/*
 * Summarizes a list of users in one BoxItem and lets the user answer them through dialogs.
 * setGruschlers fills the item text and the JSONAdapter. A tap on the item is tracked, then opens
 * either the GruschelResponseDialog for the only entry or a ListDialog of all entries, where
 * picking one opens the same response dialog. When that dialog reports it is finished, the box
 * calls the HomeActivity, so setHome must have been called first.
 */
package net.obveno.android.view.teasers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import net.obveno.android.HomeActivity;
import net.obveno.android.R;
import net.obveno.android.adapters.JSONAdapter;
import net.obveno.android.controllers.GruschelController;
import net.obveno.android.dialogs.GruschelResponseDialog;
import net.obveno.android.dialogs.ListDialog;
import net.obveno.android.tools.ImageRenderListener;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.Box;
import net.obveno.android.view.BoxItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class GruschelTeaser extends Box
		implements
			View.OnClickListener,
			AdapterView.OnItemClickListener,
			GruschelController.GruschelControllerListener,
			GruschelResponseDialog.GruschelBackDialogListener {

	private BoxItem teaser;
	
	private JSONAdapter listGrushlersAdapter;
	private GruschelResponseDialog gruschelBackDialog;
	private ListDialog listGruschlers;

	private HomeActivity home;

	public GruschelTeaser(Context context) {
		super(context);
		init();
	}

	public GruschelTeaser(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		Context c = getContext();
		setTitle(R.string.gruscheled);
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.gruschel_teaser, this, true);
		teaser = (BoxItem) findViewById(R.id.box_item);
		teaser.setOnClickListener(this);
		
		listGrushlersAdapter = new JSONAdapter(
				c,
				R.layout.user_list_item,
				new String[] {"android_fullname", "uniName", "images"},
				new int[] {JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_CUSTOM},
				new int[] {R.id.fullname, R.id.uni, R.id.avatar} 
			);
		// Avatars in the list are drawn by ImageRenderListener at the small size, the one custom
		// key among the three.
		listGrushlersAdapter.setCustomRenderListener(new ImageRenderListener(c, "small"));
		
		// The cast requires the view's context to be an Activity; any other context throws
		// ClassCastException during construction.
		listGruschlers = new ListDialog((Activity) c, R.string.gruscheled_by, listGrushlersAdapter, this);
		
		// instantiate a gruschel-response-dialog and set myself as change listener
		Context context = getContext();
		gruschelBackDialog = new GruschelResponseDialog(context, this);
		// This view receives both the finished and the view-profile callbacks.
		gruschelBackDialog.setGruschelBackDialogListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Count gruschel-list-view-starting clicks
		Omniture.track("Start", "Gruscheln_Status", null);
		
		showGruschlersListOrGruschelBackDialog();		
	}
	
	public void showGruschlersListOrGruschelBackDialog() {
		// With exactly one entry the list is skipped and that entry is answered directly; with 0
		// or 2 or more entries the list opens.
		if (listGrushlersAdapter.getCount() == 1)
			showGruschelBackDialog(listGrushlersAdapter.getItem(0));
		else
			listGruschlers.show();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		showGruschelBackDialog(listGrushlersAdapter.getItem(position));
	}

	@Override
	public void onGruschelnFinished(boolean isCanceled) {
		// When canceled with a single entry, the list dialog is also dismissed before home is
		// asked to tease again.
		if (isCanceled && listGrushlersAdapter.getCount() == 1)
			listGruschlers.dismiss();
		home.teaseGruschels();
		gruschelBackDialog.dismiss();
	}

	@Override
	public void onViewProfileClicked() {
		// dismiss gruschel-dialog and the listing-dialog above
		gruschelBackDialog.dismiss();
		listGruschlers.dismiss();
	}

	protected void showGruschelBackDialog(JSONObject item) {
		// The response dialog gets a full name joined from firstName and lastName with a space,
		// and the big image rather than the list's small one.
		String userID = item.optString("userId");
		String fullname = Utils.concat(item, ' ', "firstName", "lastName");
		String imageUrl = Utils.getImageUrl(getContext(), item, "images", "big");
		String uni = item.optString("uniName");

		gruschelBackDialog.setUserID(userID);
		gruschelBackDialog.setFullname(fullname);
		gruschelBackDialog.setImageUrl(imageUrl);
		gruschelBackDialog.setUni(uni);
		gruschelBackDialog.show();
	}

	public void setHome(HomeActivity home) {
		this.home = home;
	}	
	
	public void setGruschlers(JSONArray values) {
		int max = values.length();
		// With no entries the item text is left as it was, while the adapter still gets the empty
		// array; with 3 entries the gruscheled_times template receives the main_color value and 3,
		// and the result is parsed as HTML.
		if (max > 0) {
			Resources res = getContext().getResources(); 
			StyledResources sRes = new StyledResources(getContext());
			String text = String.format(res.getString(R.string.gruscheled_times), sRes.getString("main_color"), max);
			teaser.setText(Html.fromHtml(text));
		}
		
		listGrushlersAdapter.setItems(values);        		        
	}
}
