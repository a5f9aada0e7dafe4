/*
 * Render hook for JSONAdapter that loads into the row's ImageView the image whose URL
 * Utils.getImageUrl derives from the item, the key and the configured imageKey.
 */
package net.obveno.android.tools;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import net.obveno.android.adapters.JSONAdapter;

import org.json.JSONObject;

public class ImageRenderListener implements JSONAdapter.CustomRenderListener {
    private Context context;
    private String imageKey;

    public ImageRenderListener(Context context, String imageKey) {
        this.context = context;
        this.imageKey = imageKey;
    }

    /**
     * The view must be an ImageView; any other view fails the cast with ClassCastException.
     */
    @Override
    public void onRender(JSONObject item, String key, View view) {
        Utils.setImage(context, (ImageView) view, Utils.getImageUrl(context, item, key, imageKey));
    }

    @Override
    public void onRenderTemporary(JSONObject item, String key, View view) {
        // Clears both the drawable and the tag, so the view shows no leftover image until the real
        // render sets one.
        ImageView img = (ImageView) view;
        img.setImageDrawable(null);
        img.setTag(null);
    }
}
