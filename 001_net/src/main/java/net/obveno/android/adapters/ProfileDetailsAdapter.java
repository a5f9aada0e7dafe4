/*
 * Shows profile details as caption/value rows taken from two index-aligned arrays. setProfileData
 * replaces both arrays and refreshes the list. Until it is called, the adapter reports no rows.
 * Each row's views are looked up once and cached in a ViewHolder tag.
 */
package net.obveno.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.obveno.android.tools.LinkifyText;

public class ProfileDetailsAdapter extends BaseAdapter {

    private Context context;
    private int resLayout;
    private Integer[] captionIDs;
    private CharSequence[] values;

    public ProfileDetailsAdapter(Context context, int resLayout) {
        this.context = context;
        this.resLayout = resLayout;
    }

    @Override
    public int getCount() {
        // Before setProfileData runs, captionIDs is null, so the list shows zero rows.
        return captionIDs == null ? 0 : captionIDs.length;
    }

    @Override
    public Object getItem(int position) {
        return values[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resLayout, null);
            holder = new ViewHolder();
            holder.caption = (TextView) view.findViewById(android.R.id.text1);
            holder.value = (TextView) view.findViewById(android.R.id.text2);
            view.setTag(holder);
        }
        // captionIDs hold string resource ids, and a colon is appended to each, so a resource
        // "City" is shown as "City:".
        holder.caption.setText(context.getResources().getString(captionIDs[position]) + ":");
        CharSequence value = values[position];
        // LinkifyText values write themselves into the TextView through linkifyInto. Any other
        // CharSequence is set as plain text.
        if (value instanceof LinkifyText) {
            ((LinkifyText) value).linkifyInto(holder.value);
        } else {
            holder.value.setText(value);
        }
        return view;
    }

    /**
     * Row count comes from captionIDs, and getView reads values at the same index, so values must
     * have at least as many entries as captionIDs.
     */
    public void setProfileData(Integer[] captionIDs, CharSequence[] values) {
        this.captionIDs = captionIDs;
        this.values = values;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView caption;
        TextView value;
    }

}
