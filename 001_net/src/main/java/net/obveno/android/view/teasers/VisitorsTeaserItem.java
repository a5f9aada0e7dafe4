package net.obveno.android.view.teasers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;

public class VisitorsTeaserItem extends LinearLayout {

    private ImageView image;
    private TextView fullname;

    public VisitorsTeaserItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VisitorsTeaserItem(Context context) {
        super(context);
        init();
    }
    
    public void init() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundResource(new StyledResources(getContext()).getDrawableId("clickable"));
        setFocusable(true);
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.visitors_teaser_item, this, true);
        image = (ImageView) findViewById(R.id.avatar);
        fullname = (TextView) findViewById(R.id.fullname);
    }
    
    public void setImage(String imageUrl) {
        Utils.setImage(getContext(), image, imageUrl);
    }
    
    public void setFullname(String fullname) {
        this.fullname.setText(fullname);
    }
    
}
