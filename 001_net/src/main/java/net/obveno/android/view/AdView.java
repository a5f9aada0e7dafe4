/*
 * Builds a list row with a GifView and a TextView, then passes both to an AdditionAd made with the
 * display width from Settings, along with the given class name, so that it fills them. All of this
 * runs in the constructor, so the row is populated as soon as it exists.
 */
package net.obveno.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.adition.AdditionAd;
import net.obveno.android.tools.Settings;

public class AdView extends LinearLayout {

    private static final String TAG = AdView.class.getSimpleName();
    private GifView myAdGif;
    private AdditionAd MyAd;
    private TextView adtxt;
    private Context context;
    private int width;

    /**
     * The context is stored before init runs because init reads it to build Settings and to call
     * getAd.
     */
    public AdView(Context context, String Classname) {
        super(context);
        this.context = context;
        init(Classname);
    }

    @SuppressWarnings("deprecation")
    private void init(String Classname) {
        LayoutInflater.from(getContext()).inflate(R.layout.ad_list_item_gif, this, true);
        myAdGif = (GifView) findViewById(R.id.addview);
        adtxt = (TextView) findViewById(R.id.txtad);
        Settings settings = new Settings(context);
        width = settings.getDisplayWidth();
        MyAd = new AdditionAd(width);
        MyAd.getAd(context, myAdGif, Classname, adtxt);
    }
}
