package net.obveno.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Shows an ad: an animated GIF when a stream is given, otherwise the fallback bitmap.
 */
public class GifView extends ImageView {

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A stream that can't be decoded shows the fallback too.
     */
    public void setGif(InputStream gif, Bitmap fallback) {
        // A null stream goes straight to the fallback.
        if (gif != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                for (int n; (n = gif.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                }
                // ImageDecoder needs API 28. An animated GIF becomes an Animatable that stays
                // still until play. An undecodable stream throws DecodeException, an IOException,
                // and ends at the fallback. The stream is not closed here.
                setImageDrawable(ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(out.toByteArray()))));
                return;
            } catch (IOException e) {
            }
        }
        // A null fallback clears the image.
        setImageBitmap(fallback);
    }

    /**
     * Starts the animation; a still image stays as it is.
     */
    public void play() {
        // Only a drawable set by setGif can be animated; on any other there is nothing to start.
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).start();
        }
    }
}
