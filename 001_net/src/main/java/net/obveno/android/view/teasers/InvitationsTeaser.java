package net.obveno.android.view.teasers;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import net.obveno.android.HomeActivity;
import net.obveno.android.R;
import net.obveno.android.adapters.JSONAdapter;
import net.obveno.android.controllers.InvitationController;
import net.obveno.android.dialogs.InvitationDialog;
import net.obveno.android.dialogs.ListDialog;
import net.obveno.android.tools.ImageRenderListener;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.Box;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvitationsTeaser extends Box implements AdapterView.OnItemClickListener, View.OnClickListener,
        InvitationDialog.InvitationDialogListener, InvitationController.InvitationControllerListener {

    private VisitorsTeaserItem teaser1;
    private VisitorsTeaserItem teaser2;
    private VisitorsTeaserItem teaser3;
    private View btnMore;
    
    private HomeActivity home;
    
    ListDialog listInvitationsDialog;
    private JSONAdapter listInvitationsAdapter;
    
    private InvitationDialog invitationDialog;

    public InvitationsTeaser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InvitationsTeaser(Context context) {
        super(context);
        init();
    }
    
    private void init() {
        Context context = getContext();
        
        // Layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.invitations_teaser, this, true);
                
        StyledResources res = new StyledResources(context);
        setTitle(getResources().getString(R.string.new_invitations));

        // Create Visitors Advanced Teaser Items
        teaser1 = (VisitorsTeaserItem) findViewById(R.id.visitor1);
        teaser1.setTag(0);
        teaser1.setOnClickListener(this);
        teaser2 = (VisitorsTeaserItem) findViewById(R.id.visitor2);
        teaser2.setTag(1);
        teaser2.setOnClickListener(this);
        teaser3 = (VisitorsTeaserItem) findViewById(R.id.visitor3);
        teaser3.setTag(2);
        teaser3.setOnClickListener(this);
        
        // List
        String[] fromContent = {"android_fullname", "uniName", "images"}; 
        int[] types = {JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_CUSTOM};
        int[] toLayout = {R.id.fullname, R.id.uni, R.id.avatar};
        listInvitationsAdapter = new JSONAdapter(context, R.layout.user_list_item, fromContent, types, toLayout);
        listInvitationsAdapter.setCustomRenderListener(new ImageRenderListener(context, "small"));
        listInvitationsDialog = new ListDialog((Activity) context, res.getStringId("visitiors"), listInvitationsAdapter, this);
        
        // Button more
        btnMore = findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                listInvitationsDialog.show();
            }
        });
        
        invitationDialog = new InvitationDialog(context, this);
    }
    
    public void onClick(View v) {
        Object tag = v.getTag();
        if(tag instanceof Integer) {
        	JSONObject item = listInvitationsAdapter.getItem((Integer) tag);
            showInvitationsDialog(item);
        }
    }
    
    private void showProfile(JSONObject visitor) {
        getContext().startActivity(Utils.getViewProfileInTabIntent(visitor.optString("userId")));
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        listInvitationsDialog.dismiss();
        showInvitationsDialog(listInvitationsAdapter.getItem(position));
    }

    protected void showInvitationsDialog(JSONObject item) {
    	// prepare data
    	String userID = item.optString("userId");
    	String fullname = Utils.concat(item, ' ', "firstName", "lastName");
    	String imageUrl = Utils.getImageUrl(getContext(), item, "images", "big");
    	String uni = item.optString("uniName");
    	
    	// set data
    	invitationDialog.setUserID(userID);
        invitationDialog.setFullname(fullname);
        invitationDialog.setImageUrl(imageUrl);
        invitationDialog.setUni(uni);
        
        // and finally show the dialog
    	invitationDialog.show();
	}

	public void setInvitations(JSONArray invitations) {
		int invitationCount              = invitations.length();
		int visibleTeaserCount  	     = Math.min(invitationCount, 3);
                
        fillTeaser(teaser1, visibleTeaserCount > 0 ? invitations.optJSONObject(0) : null);
        fillTeaser(teaser2, visibleTeaserCount > 1 ? invitations.optJSONObject(1) : null);
        fillTeaser(teaser3, visibleTeaserCount > 2 ? invitations.optJSONObject(2) : null);

        btnMore.setVisibility(invitationCount > 3 ? View.VISIBLE : View.GONE);
        
        listInvitationsAdapter.setItems(invitations);
        setTitle(getResources().getString(R.string.new_invitations) + " (" + invitationCount + ")");
    }
    
    private void fillTeaser(VisitorsTeaserItem teaser, JSONObject invitations) {
        if(invitations == null) {
            teaser.setVisibility(View.GONE);
        } else {
            teaser.setImage(Utils.getImageUrl(getContext(), invitations, "images", "small"));
            teaser.setFullname(Utils.concat(invitations, ' ', "firstName", "lastName"));
            teaser.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public void onViewProfileClicked() {
	}

	public void setHome(HomeActivity home) {
		this.home = home;
	}
	
	public void onInvitationFinished(boolean isCanceled) {
		if(isCanceled){
			listInvitationsAdapter.getCount();
		}
	
        if(home!=null) {
            home.teaseInvitations();
        }
        invitationDialog.dismiss();
    }
}
