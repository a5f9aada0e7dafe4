/*
 * Supplies fixed-size image thumbnails for JSON items held by JSONAdapter, taking each image URL
 * from the item field named by key. getView reuses an existing ImageView when one is passed in,
 * and loads images only while the inherited flinging flag is false.
 */
package net.obveno.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import net.obveno.android.R;
import net.obveno.android.tools.Utils;

public class PhotoThumbnailsAdapter extends JSONAdapter {
    private String key;

    public PhotoThumbnailsAdapter(Context context, String key) {
        super(context, -1, new String[] {}, new int[] {}, new int[] {});
        this.key = key;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ImageView image;

        // Positions at or past getCount yield null instead of a view.
        if (position >= getCount()) {
            image = null;
        } else {
            if (view instanceof ImageView) {
                image = (ImageView) view;
            } else {
                image = new ImageView(getContext());
                image.setLayoutParams(new AbsListView.LayoutParams(90, 90));
                image.setBackgroundResource(R.drawable.image_border);
            }
            if (!flinging) {
                Utils.setImage(getContext(), image, getItem(position).optString(key));
            } else {
                // Clearing the image keeps a reused view from showing the previous item's
                // thumbnail during a fling.
                Utils.clearImage(image);
            }
        }
        return image;
    }
}
