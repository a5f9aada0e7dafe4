/*
 * A RelativeLayout with a fixed box background that inflates its own content and shows a title in
 * its R.id.title TextView. When the box is built from XML, the title comes from the first Box
 * styleable attribute; otherwise it can be set later through either setTitle overload.
 */
package net.obveno.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.obveno.android.R;

public class Box extends RelativeLayout {
    public Box(Context context) {
        super(context);
        init(null);
    }

    public Box(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setBackgroundResource(R.drawable.box);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.box, this, true);

        // Get XML attributes
        if (attrs != null) {
            // Index 0 is the first attribute declared in R.styleable.Box, and getString yields
            // null when that attribute is absent.
            TypedArray styleabledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.Box);
            String title = styleabledAttrs.getString(0);
            setTitle(title);
        }
    }

    public void setTitle(String title) {
        TextView view = (TextView) findViewById(R.id.title);
        view.setText(title);
    }

    /**
     * Takes a string resource id rather than text, and looks the view up again on each call
     * instead of caching it.
     */
    public void setTitle(int resTitle) {
        TextView view = (TextView) findViewById(R.id.title);
        view.setText(resTitle);
    }
}
