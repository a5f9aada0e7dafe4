/*
 * Switches one horizontal strip between a refresh button and a progress bar. setLoading shows
 * exactly one of them and records the state that isLoading returns, and init starts in the
 * not-loading state with the button visible.
 */
package net.obveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import net.obveno.android.R;

public class RefreshButton extends LinearLayout {
	
	private ProgressBar progress;
	private View btnRefresh;
	private boolean isLoading;

	public RefreshButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RefreshButton(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.refresh_button, this, true);

		btnRefresh = findViewById(R.id.refresh_button);
		progress = (ProgressBar) findViewById(R.id.progress_bar);

		setLoading(false);
	}

	public void setLoading(boolean isLoading) {
		// The flag is stored before the views change, so isLoading always matches the last call.
		this.isLoading = isLoading;
		if (isLoading) {
			btnRefresh.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
		}
	}
	
	public boolean isLoading()	{
		return isLoading;
	}

	/**
	 * The listener sits on the button view, which is gone while loading, so it cannot be tapped
	 * then.
	 */
	public void setOnRefreshClickListener(OnClickListener listener) {
		btnRefresh.setOnClickListener(listener);
	}

}
