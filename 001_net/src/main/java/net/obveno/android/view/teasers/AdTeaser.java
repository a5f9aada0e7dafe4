/*
 * A titled advertising box wrapping one GifView from the ad_teaser layout. Both constructors run
 * init, which inflates the layout into this box and looks up the GifView. loadAd depends on that
 * lookup: it passes the view, this class's name and the box itself to a freshly built AdditionAd.
 */
package net.obveno.android.view.teasers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import net.obveno.android.R;
import net.obveno.android.adition.AdditionAd;
import net.obveno.android.view.Box;
import net.obveno.android.view.GifView;

public class AdTeaser extends Box {
	@SuppressWarnings("unused")
	private static final String TAG = AdTeaser.class.getSimpleName();

    private GifView adViewGif;
    
	public AdTeaser(Context pContext) {
    	super(pContext);
    	init();
    }

    public AdTeaser(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
        init();
    }
    
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ad_teaser, this, true);
        setTitle(R.string.advertising);
        adViewGif = (GifView) findViewById(R.id.addview);
    }

    /**
     * A new AdditionAd is built from width on every call, and nothing is kept between calls.
     */
    public void loadAd(Context context, int width) {
        AdditionAd MyAd = new AdditionAd(width);
        MyAd.getAd(context, adViewGif, this.getClass().getName(), this);
    }
}
