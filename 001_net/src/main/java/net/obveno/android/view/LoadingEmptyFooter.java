/*
 * Provides a list footer with three states: a spinner with loading text while loading, an
 * empty-state message when not loading but empty, and hidden otherwise. Loading takes precedence
 * over empty. It starts in the loading state from init, and every setter for those flags re-runs
 * updateGUI.
 */
package net.obveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.view.styled.StyledCompoundButton;

public class LoadingEmptyFooter extends LinearLayout {

	private boolean empty;
	private boolean loading;

	/**
	 * emptyText has no default resource, so set it before the empty state can be shown.
	 */
	private int emptyText;
	private int loadingText;
	private View progressBar;
	private TextView textView;
	public StyledCompoundButton addPlace;
	
	public LoadingEmptyFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadingEmptyFooter(Context context) {
		super(context);
		init();
	}

	private void init() {
		setPadding(10, 10, 10, 10);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setClickable(false);
		
		setOrientation(VERTICAL);
		
		loadingText = R.string.loading;

		LayoutInflater.from(getContext()).inflate(R.layout.loading_empty_footer, this, true);
		progressBar = findViewById(R.id.progress_bar);
		textView = (TextView)findViewById(android.R.id.text1);
		addPlace = (StyledCompoundButton)findViewById(R.id.addPlace);
		// The add-place button starts checked.
		addPlace.setChecked(true);

		setLoading(true);
	}

	/**
	 * Text setters store the id only; it appears on the next setLoading or setEmpty call.
	 */
	public void setEmptyText(int resid) {
		emptyText = resid;
	}
	
	public void setLoadingText(int resid) {
		loadingText = resid;
	}
	
	public void setLoading(boolean loading) {
		this.loading = loading;
		updateGUI();
	}

	/**
	 * Checks loading before empty, so setEmpty(true) has no visible effect until setLoading(false)
	 * is called.
	 */
	private void updateGUI() {
		if (loading) {
			setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			textView.setText(loadingText);
		} else if (empty) {
			setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			textView.setText(emptyText);
		} else {
			setVisibility(View.GONE);
		}
	}

	public void setEmpty(boolean value) {
		empty = value;
		updateGUI();
	}
	
}
