/*
 * Renders a list of SimpleListItem rows. Each row has text, an optional left compound icon and an
 * optional separate icon, and disabled items are drawn in grey. Items go in through add and out
 * through clear. Neither calls notifyDataSetChanged, so the caller must refresh the list after
 * changing it. The row layout must contain text1; icon1 is optional. isEnabled lets the list block
 * clicks on disabled rows.
 */
package net.obveno.android.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gdata.util.common.base.Preconditions;

import java.util.ArrayList;

import net.obveno.android.R;
import net.obveno.android.model.SimpleListItem;

public class SimpleListAdapter extends BaseAdapter {

    private static final String TAG = SimpleListAdapter.class.getSimpleName();

    private Context context;
    private int resLayout;
    private ArrayList<SimpleListItem> values = new ArrayList<SimpleListItem>();

    public SimpleListAdapter(Context context, int resLayout) {
        this.context = context;
        this.resLayout = resLayout;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SimpleListItem item = values.get(position);
        if (item == null) {
            Log.e(TAG, "List item for position " + position + " is null.");
        }
        ViewHolder holder;
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resLayout, null);
            holder = new ViewHolder();
            holder.textView = (TextView) view.findViewById(android.R.id.text1);
            holder.imageView = (ImageView) view.findViewById(android.R.id.icon1);

            // The default layout of the SimpleListItem MUST have a Textview.
            Preconditions.checkNotNull(holder.textView);

            view.setTag(holder);
        }
        boolean enabled = item.isEnabled();
        // Enabled items use black text and disabled items use light grey, so a reused row always
        // gets the colour of its current item.
        int color = context.getResources().getColor(item.isEnabled() ? R.color.black : R.color.light_gray);
        holder.textView.setTextColor(color);
        holder.textView.setText(item.getText());
        Drawable drawable = null;
        if (item.getCompoundIconRes() != null) {
            drawable = context.getResources().getDrawable(item.getCompoundIconRes());
            // setCompoundDrawables draws a drawable within its bounds, so the bounds are set to
            // the intrinsic size. Without them the icon would have no visible size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        // Passing null when the item has no compound icon removes any icon left over from a reused
        // row.
        holder.textView.setCompoundDrawables(drawable, null, null, null);

        // The layout may omit icon1. When the item has no icon, the image is cleared so a reused
        // row shows none.
        if (holder.imageView != null) {
            if (item.getIconRes() != null) {
                holder.imageView.setImageResource(item.getIconRes());
            } else {
                holder.imageView.setImageDrawable(null);
            }
        }

        parent.setClickable(enabled);

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        SimpleListItem item = values.get(position);
        if (item == null) {
            Log.e(TAG, "List item for position " + position + " is null.");
        }
        // A null item counts as disabled.
        return item == null ? false : item.isEnabled();
    }

    /**
     * The list view is not notified here; the caller has to call notifyDataSetChanged after clear
     * or add.
     */
    public void clear() {
        values.clear();
    }

    public void add(SimpleListItem item) {
        values.add(item);
    }

    /**
     * Holds the row's views after the first lookup so reused rows skip findViewById.
     */
    private static class ViewHolder {
        TextView textView;
        ImageView imageView;
    }

}
