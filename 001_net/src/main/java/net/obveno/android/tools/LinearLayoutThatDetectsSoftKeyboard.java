package net.obveno.android.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Tells its listener whether the soft keyboard is shown: the layout is then more than a quarter
 * lower than the tallest height seen at this width.
 */
public class LinearLayoutThatDetectsSoftKeyboard extends LinearLayout {

    public interface Listener {
        public void onSoftKeyboardShown(boolean isShowing);
    }

    private Listener listener;
    private int fullHeight;

    public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width (rotation) starts a new baseline.
        if (w != oldw || h > fullHeight) {
            fullHeight = h;
        }
        if (listener != null) {
            // Integer arithmetic: with a baseline of 1200 the keyboard counts as shown below 900.
            // The listener hears every size change, even when the answer did not change.
            listener.onSoftKeyboardShown(h < fullHeight * 3 / 4);
        }
    }
}
