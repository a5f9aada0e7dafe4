/*
 * A styled row that inflates an icon view and a text view, then fills them from the BoxItem XML
 * attributes or from its setters. Each constructor calls init right after the superclass
 * constructor, so the child views exist before any setter can run. The icon view starts hidden
 * when no drawable is supplied. setIcon both sets an image and shows the view, while setText only
 * changes the label.
 */
package net.obveno.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.view.styled.CustomStyledRelativeLayout;

public class BoxItem extends CustomStyledRelativeLayout {
    private ImageView iconView;
    private TextView textView;

    public BoxItem(Context context) {
        super(context);
        init(null);
    }

    public BoxItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public BoxItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.box_item, this, true);

        iconView = (ImageView) findViewById(R.id.box_item_icon);
        textView = (TextView) findViewById(R.id.box_item_text);

        // Stays null for the code-only constructor, which sends that path to the hidden-icon
        // branch below.
        Drawable icon = null;

        // Get XML attributes
        if (attrs != null) {
            // Index 0 is read as the label text and index 1 as the icon drawable, following the
            // attribute order in R.styleable.BoxItem.
            TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.BoxItem);

            textView.setText(styledAttrs.getString(0));
            icon = styledAttrs.getDrawable(1);
        }

        // Without an icon, the icon view is removed from layout entirely, not just hidden. setIcon
        // later sets an image and makes the view visible again.
        if (icon != null) {
            iconView.setImageDrawable(icon);
        } else {
            iconView.setVisibility(GONE);
        }
    }

    public void setIcon(int resIcon) {
        iconView.setImageResource(resIcon);
        iconView.setVisibility(VISIBLE);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setText(int resText) {
        textView.setText(resText);
    }
}
