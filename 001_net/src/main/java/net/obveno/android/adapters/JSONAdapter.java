/*
 * Binds JSONObject rows to a row layout by three parallel arrays: for each index the value under
 * keys[i] is rendered into the view with id viewIds[i] in the way chosen by keyTypes[i]. Views are
 * looked up once per row and kept in a ViewHolder. While the list is flung or dragged, images,
 * formatted times and text-with-image cells are blanked and custom cells get a temporary render;
 * 100 ms after scrolling stops the visible rows are rebound in full. An optional ad row is kept as
 * a null entry in the item list and drawn with the one view built by enableAd. Predicate helpers
 * find, remove and replace rows by content.
 */
package net.obveno.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.adition.AdditionAd;
import net.obveno.android.model.Predicate;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.GifView;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONAdapter extends ArrayAdapter<JSONObject> {

	public static final String KEY_TEXT = "text";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_POSITION = "position";

	public static final int KEY_TYPE_DEFAULT = 0;
	public static final int KEY_TYPE_IMAGE = 1;
	public static final int KEY_TYPE_TIME = 2;
	public static final int KEY_TYPE_DATE = 3;
	public static final int KEY_TYPE_TIMESTAMP = 4;
	public static final int KEY_TYPE_TEXT_WITH_IMAGE = 5;
	public static final int KEY_TYPE_CUSTOM = 6;
	public static final int KEY_TYPE_BOOLEAN = 7;

	public static final int IMAGE_POSITION_TOP = 0;
	public static final int IMAGE_POSITION_RIGHT = 1;
	public static final int IMAGE_POSITION_BOTTOM = 2;
	public static final int IMAGE_POSITION_LEFT = 3;

	protected int layoutResourceId;
	protected String[] keys;
	protected int[] keyTypes;
	protected int[] viewIds;
	/**
	 * True between a fling or touch scroll and the delayed rebind after scrolling stops; getView
	 * reads it to skip costly rendering.
	 */
	protected boolean flinging;

	protected CustomRenderListener customRenderListener = null;
	/**
	 * Index where the null ad placeholder is inserted; addItems clamps it to the batch size.
	 */
	private int Adposition = 1;
	private boolean AdEnabled = false;
	
	private View AdView;
	private GifView myAdGif;
	
	boolean isAdinserted = false;

	/**
	 * Called for KEY_TYPE_CUSTOM cells: onRender for a full render, onRenderTemporary while the
	 * list is scrolling.
	 */
	public interface CustomRenderListener {
		public void onRender(JSONObject item, String key, View view);

		public void onRenderTemporary(JSONObject item, String key, View view);
	}

	private static class ViewHolder {
		View[] views;

		public ViewHolder(int numViews) {
			views = new View[numViews];
		}
	}

	public JSONAdapter(Context context, int layoutResourceId, String[] keys,
			int[] keyTypes, int[] viewIds) {
		super(context, layoutResourceId);

		this.layoutResourceId = layoutResourceId;
		this.keys = keys;
		this.keyTypes = keyTypes;
		this.viewIds = viewIds;

		if (keys.length != viewIds.length && keys.length != keyTypes.length) {
			throw new IllegalArgumentException(
					"MapAdapter: keys, keyTypes and viewIds must have the same length");
		}
	}
	
	
	/**
	 * Inflates the ad row once and asks AdditionAd to load the ad into its GifView and text view.
	 * Only batches added after this call get a placeholder, since addItems inserts it.
	 */
	public void enableAd(Context c, int screenwidth , int pos, String ressourcename) 
	{

		Adposition = pos;
		LayoutInflater vi = (LayoutInflater) c.getSystemService("layout_inflater");
		AdEnabled = true;
		AdView = vi.inflate(R.layout.ad_list_item_gif, null);
		myAdGif = (GifView) AdView.findViewById(R.id.addview);
		TextView adtxt = (TextView) AdView.findViewById(R.id.txtad);
		AdditionAd MyAd = new AdditionAd(screenwidth);
		MyAd.getAd(c, myAdGif, ressourcename, adtxt);
	}
	public void setCustomRenderListener(CustomRenderListener custom) {
		this.customRenderListener = custom;
	}

	/**
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (position >= getCount()) {
			return null;
		}
		
		View view;
		ViewHolder holder;
		Context context = getContext();
		int maxKeys = keys.length;
		// The ad row is always the same single view, so it is returned as is and never rebound. It
		// is drawn at its placeholder, which moves up when a row before it is removed.
		if (AdEnabled && getItem(position) == null)
		{
			return AdView;
		}
		else if (convertView == null ||convertView == AdView) {
			// A new row is inflated when none is recycled or when the recycled one is the ad view,
			// which must stay free to be returned for the placeholder.
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(layoutResourceId, null);
			
			holder = createViewHolder(view);

			// When the row root is an ImageView no tag is set, so each reuse of that view builds a
			// fresh holder below.
			if (!(view instanceof ImageView)) {
				view.setTag(holder);
			}
		} else {
			view = convertView;
			Object tag = view.getTag();
			if (tag instanceof ViewHolder) {
				holder = (ViewHolder) tag;
			} else {
				holder = createViewHolder(view);
			}
		}

		JSONObject item = getItem(position);
		if (item != null) {

			// Each cell is cast to the view type its key type needs, so a view id and key type
			// that do not match fail with a ClassCastException here.
			for (int i = 0; i < maxKeys; i++) {
				switch (keyTypes[i]) {
				case KEY_TYPE_DEFAULT: {
					TextView textView = (TextView) holder.views[i];
					String text = item.optString(keys[i]);
					if (text.length() > 0) {
						textView.setVisibility(View.VISIBLE);
						textView.setText(text);
					} else {
						textView.setVisibility(View.INVISIBLE);
					}
					break;
				}

				case KEY_TYPE_IMAGE:
					ImageView img = (ImageView) holder.views[i];
					if (!flinging) {
						Utils.setImage(context, img,
								item.optString(keys[i]));
					} else {
						Utils.clearImage(img);
					}
					break;

				case KEY_TYPE_TIME:
					if (!flinging) {
						((TextView) holder.views[i]).setText(Utils.formatTime(
								item, keys[i]));
					} else {
						((TextView) holder.views[i]).setText(null);
					}
					break;

				case KEY_TYPE_DATE:
					if (!flinging) {
						((TextView) holder.views[i]).setText(Utils.formatDate(
								item, keys[i], false));
					} else {
						((TextView) holder.views[i]).setText(null);
					}
					break;

				case KEY_TYPE_TIMESTAMP:
					if (!flinging) {
						((TextView) holder.views[i]).setText(Utils
								.formatTimeStamp(context, item, keys[i]));
					} else {
						((TextView) holder.views[i]).setText(null);
					}
					break;

				// The value is an object with text, a drawable resource id under image and a side
				// under position; e.g. position 1 puts the drawable right of the text, and an
				// unknown side falls through to left.
				case KEY_TYPE_TEXT_WITH_IMAGE: {
					TextView textView = (TextView) holder.views[i];
					
						if (!flinging) {
						JSONObject object = item.optJSONObject(keys[i]);
						textView.setText(object.optString(KEY_TEXT, ""));
						int resId = object.optInt(KEY_IMAGE, 0);
						switch (object.optInt(KEY_POSITION, IMAGE_POSITION_TOP)) {
						case IMAGE_POSITION_TOP:
							textView.setCompoundDrawablesWithIntrinsicBounds(0,
									resId, 0, 0);
							break;

						case IMAGE_POSITION_RIGHT:
							textView.setCompoundDrawablesWithIntrinsicBounds(0,
									0, resId, 0);
							break;

						case IMAGE_POSITION_BOTTOM:
							textView.setCompoundDrawablesWithIntrinsicBounds(0,
									0, 0, resId);
							break;

						default:
						case IMAGE_POSITION_LEFT:
							textView.setCompoundDrawablesWithIntrinsicBounds(
									resId, 0, 0, 0);
							break;
						}
					} else {
						((TextView) holder.views[i]).setText(null);
						((TextView) holder.views[i]).setCompoundDrawables(
								null, null, null, null);
					}
					break;
				}

				case KEY_TYPE_CUSTOM:
					if (customRenderListener != null) {
						if (!flinging) {
							customRenderListener.onRender(item, keys[i],
									holder.views[i]);
						} else {
							customRenderListener.onRenderTemporary(item,
									keys[i], holder.views[i]);
						}
					}
					break;
				// Only visibility changes, so the TextView's text comes from the layout.
				case KEY_TYPE_BOOLEAN: {
					TextView textView = (TextView) holder.views[i];
					boolean online = item.optBoolean(keys[i]);
					if (online) {
						textView.setVisibility(View.VISIBLE);
					} else {
						textView.setVisibility(View.INVISIBLE);
					}
					break;
				}
				}

			}
		}

		return view;
	}

	/**
	 * Cells are found by viewIds in key order, so views[i] belongs to keys[i]; a missing id leaves
	 * null in that slot.
	 */
	private ViewHolder createViewHolder(View view) {
		int maxKeys = keys.length;
		ViewHolder holder = new ViewHolder(maxKeys);
		for (int i = 0; i < maxKeys; i++) {
			holder.views[i] = view.findViewById(viewIds[i]);
		}
		return holder;
	}

	/**
	 * Replace all items with the given values.
	 * 
	 * @param values
	 *            The JSONObject items.
	 */
	public void setItems(JSONArray values) {
		clear();
		// Clearing also drops the ad placeholder, so addItems inserts a fresh one at the clamped
		// position.
		addItems(values);
	}

	public void addItems(JSONArray values) {
		// Rows are appended, not cleared, so the ad position is clamped to the new batch size,
		// e.g. position 5 with 3 items becomes 3, the end; the one ad placeholder is inserted by
		// the first batch after a clear.
		int max = values.length();
		if (max == 0) {
			return;
		}
		
		// keep the ad position inside the list
		if(max <= Adposition)
			Adposition = max;
		
		for (int i = 0; i < max; i++) {
			JSONObject item = values.optJSONObject(i);
			if (item != null) {
				add(item);
			}
		}
		// getPosition with null finds an existing placeholder, so a later batch adds no second ad
		// row.
		if(AdEnabled && getPosition((JSONObject) null) < 0)
				insert(null, Adposition);
		
		notifyDataSetChanged();
	}

	/**
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView,
	 *      int)
	 */
	public void onScrollStateChanged(final AbsListView view, int scrollState) {
		// Fling and touch scroll both set flinging; only the idle state clears it, after the
		// delay, before rebinding each visible child through getView.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			view.postDelayed(new Runnable() {
				public void run() {
					flinging = false;
					int first = view.getFirstVisiblePosition();
					int count = view.getChildCount();
					for (int i = 0; i < count; i++) {
						getView(first + i, view.getChildAt(i), view);
					}
				}
			}, 100);
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			flinging = true;
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			flinging = true;
			break;
		}
	}

	/**
	 * Removes every matching row; the null ad placeholder is never tested.
	 */
	public void remove(Predicate<JSONObject> test) {
		for (int i = 0; i < getCount(); i++) {
			JSONObject item = getItem(i);
			if (item != null && test.test(item)) {
				remove(item);
				// the next item moved to this position
				i--;
			}
		}
	}

	public int getPosition(Predicate<JSONObject> test) {
		int count = getCount();
		for (int i = 0; i < count; i++) {
			JSONObject item = getItem(i);
			if (item != null && test.test(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Finds the first match, removes every match and inserts the new item where the first one was;
	 * e.g. matches at 2 and 5 leave the item at 2. Nothing happens when no row matches.
	 */
	public void update(Predicate<JSONObject> test, JSONObject item) {
		int position = getPosition(test);
		if (position >= 0) {
			remove(test);
			insert(item, position);
		}
	}
}
