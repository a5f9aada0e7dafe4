package net.obveno.android.view.teasers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import net.obveno.android.R;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.Box;
import net.obveno.android.view.BoxItem;

public class MessagesTeaser extends Box implements View.OnClickListener {

    private BoxItem teaser;

    public MessagesTeaser(Context context) {
        super(context);
        init();
    }

    public MessagesTeaser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        Context c = getContext();
        
        final LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.messages_teaser, this, true);
        
        StyledResources styledRes = new StyledResources(c);
        setTitle(styledRes.getStringId("message_teaser_title"));
        
        teaser = (BoxItem) findViewById(R.id.box_item);
        teaser.setOnClickListener(this);
    }
    
    public void setUnreadMessages(int unreadMessageCount) {
        Resources res = getContext().getResources();
        StyledResources styledRes = new StyledResources(getContext());
        
        String singular = res.getString(R.string.message_teaser_text_singular);
        String plural = res.getString(R.string.message_teaser_text_plural);
        String pattern = unreadMessageCount == 1 ? singular : plural;
        
        String htmlCode = String.format(pattern, styledRes.getString("main_color"), unreadMessageCount);
        teaser.setText(Html.fromHtml(htmlCode));
    }

    public void onClick(View v) {
        Intent tabSwitchIntent = Utils.getTabSwitchIntent("messages");
        getContext().startActivity(tabSwitchIntent);
    }
}
