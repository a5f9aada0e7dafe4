package net.obveno.android.view.teasers;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import net.obveno.android.R;
import net.obveno.android.adapters.JSONAdapter;
import net.obveno.android.dialogs.ListDialog;
import net.obveno.android.tools.ImageRenderListener;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.Box;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitorsTeaser extends Box implements AdapterView.OnItemClickListener, View.OnClickListener {

    private VisitorsTeaserItem teaser1;
    private VisitorsTeaserItem teaser2;
    private VisitorsTeaserItem teaser3;
    private View btnMore;
    
    ListDialog listVisitorsDialog;
    private JSONAdapter listVisitorsAdapter;

    public VisitorsTeaser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VisitorsTeaser(Context context) {
        super(context);
        init();
    }
    
    private void init() {
        Context context = getContext();
        
        // Layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.visitors_teaser, this, true);
                
        StyledResources res = new StyledResources(context);
        setTitle(res.getStringId("visitiors"));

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
        listVisitorsAdapter = new JSONAdapter(context, R.layout.user_list_item, fromContent, types, toLayout);
        listVisitorsAdapter.setCustomRenderListener(new ImageRenderListener(context, "small"));
        listVisitorsDialog = new ListDialog((Activity) context, res.getStringId("visitiors"), listVisitorsAdapter, this);
        
        // Button more
        btnMore = findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Omniture.track("Start", "Visitors_LongList", null);
                listVisitorsDialog.show();
            }
        });
    }
    
    public void onClick(View v) {
        Object tag = v.getTag();
        if(tag instanceof Integer) {
        	JSONObject item = listVisitorsAdapter.getItem((Integer) tag);
            showProfile(item);
        }
    }
    
    private void showProfile(JSONObject visitor) {
        getContext().startActivity(Utils.getViewProfileInTabIntent(visitor.optString("userId")));
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        listVisitorsDialog.dismiss();
        showProfile(listVisitorsAdapter.getItem(position));
    }

    public void setVisitors(JSONArray visitors) {
        int visitorCount              = visitors.length();
        int visibleTeaserCount  	  = Math.min(visitorCount, 3);
                
        fillTeaser(teaser1, visibleTeaserCount > 0 ? visitors.optJSONObject(0) : null);
        fillTeaser(teaser2, visibleTeaserCount > 1 ? visitors.optJSONObject(1) : null);
        fillTeaser(teaser3, visibleTeaserCount > 2 ? visitors.optJSONObject(2) : null);

        btnMore.setVisibility(visitorCount > 3 ? View.VISIBLE : View.GONE);
        listVisitorsAdapter.setItems(visitors);
    }
    
    private void fillTeaser(VisitorsTeaserItem teaser, JSONObject visitor) {
        if(visitor == null) {
            teaser.setVisibility(View.GONE);
        } else {
            teaser.setImage(Utils.getImageUrl(getContext(), visitor, "images", "small"));
            teaser.setFullname(Utils.concat(visitor, ' ', "firstName", "lastName"));
            teaser.setVisibility(View.VISIBLE);
        }
    }
}
