/*
 * A horizontal chat switch that swaps between a StyledToggleView and a ProgressBar while a state
 * change is pending. setLoading shows exactly one of the two, and init calls it with false so the
 * toggle is visible first. setState and toggle both act on the toggle view. Click listeners set on
 * this layout are attached to the toggle view instead.
 */
package net.obveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import net.obveno.android.R;
import net.obveno.android.view.styled.StyledToggleView;

public class ChatOnOffButton extends LinearLayout {
    private StyledToggleView toggleView;
    private ProgressBar progressBar;

    public ChatOnOffButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatOnOffButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chat_on_off_button, this, true);

        toggleView = (StyledToggleView) findViewById(R.id.toggle_button);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        setLoading(false);
    }

    public void setLoading(boolean isLoading) {
        if (isLoading) {
            toggleView.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
        } else {
            progressBar.setVisibility(GONE);
            toggleView.setVisibility(VISIBLE);
        }
    }

    /**
     * The view flips only when its toggled state (the on image) differs from isOn. Otherwise it is
     * left as it is.
     */
    public void setState(boolean isOn) {
        // Example: toggled with isOn false flips to off, and untoggled with isOn true flips to on.
        if (toggleView.isToggled() && !isOn) {
            toggleView.toggle();
        } else if (!toggleView.isToggled() && isOn) {
            toggleView.toggle();
        }
    }

    public void toggle() {
        toggleView.toggle();
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        toggleView.setOnClickListener(listener);
    }
}
