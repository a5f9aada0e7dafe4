/*
 * Shows Coupon objects in rows inflated from a given layout, with a view holder stored as the row
 * tag so views are looked up only once per row. Each row gets the customer title, coupon title, a
 * remaining-count text and colour, distance, an expiry date and an image; distance and expiry are
 * hidden when hideExtendedInfo is set. The network read from Settings at construction picks the
 * colour used for coupons close to running out. setItems appends to the current list and clear
 * empties it; neither calls notifyDataSetChanged.
 */
package net.obveno.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.melterel.framework.beans.Coupon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.obveno.android.R;
import net.obveno.android.melterel.MelterelClient;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;

public class CouponAdapter extends BaseAdapter {

    private static final String TAG = CouponAdapter.class.getSimpleName();

    private static class ViewHolder {
        public TextView customer;
        public TextView title;
        public TextView remaining;
        public TextView distance;
        public TextView expiry;
        public ImageView image;
    }

    private ArrayList<Coupon> values = new ArrayList<Coupon>();
    private Context context;
    private int resLayout;
    private Resources resources;
    /**
     * Network id read once from Settings; later changes to the setting are not seen by this
     * adapter.
     */
    private int network;
    /**
     * Formats day and month with two digits each and trailing dots, without a year; getView
     * prefixes it with the until string and a space.
     */
    private SimpleDateFormat dateFormat;
    private boolean hideExtendedInfo;

    public CouponAdapter(Context context, int resLayout, boolean hideExtendedInfo) {
        this.context = context;
        this.resLayout = resLayout;
        this.resources = context.getResources();
        this.network = new Settings(context).getNetwork();
        this.dateFormat = new SimpleDateFormat("dd.MM.");
        this.hideExtendedInfo = hideExtendedInfo;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        Coupon item = values.get(position);
        if (item == null) {
            Log.e(TAG, "List item for position " + position + " is null.");
        }

        View view = convertView;
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as tag, set when it was first inflated
        // below.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(resLayout, null);

            holder = new ViewHolder();
            holder.customer = (TextView) view.findViewById(R.id.customer);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.remaining = (TextView) view.findViewById(R.id.remaining);
            holder.distance = (TextView) view.findViewById(R.id.distance);
            holder.expiry = (TextView) view.findViewById(R.id.time);
            holder.image = (ImageView) view.findViewById(R.id.image);
            view.setTag(holder);
        }


        holder.customer.setText(item.getCustomer().getTitle());
        holder.title.setText(item.getTitle());
        holder.remaining.setText(MelterelClient.getTextForRemainingCoupons(resources, item.getRemaining()));
        holder.remaining.setTextColor(resources.getColor(getTextColorForRemainingCoupons(item.getRemaining())));
        holder.distance.setText(item.getDistanceRepresentation());

        String untilText = resources.getString(R.string.melterel_until);
        String expiryText = dateFormat.format(item.getExpireDate());
        holder.expiry.setText(untilText + " " + expiryText);

        Utils.setImage(context, holder.image, item.getImageUrl());

        // INVISIBLE rather than GONE keeps the space of both fields, so rows keep the same layout
        // either way.
        holder.distance.setVisibility(hideExtendedInfo ? View.INVISIBLE : View.VISIBLE);
        holder.expiry.setVisibility(hideExtendedInfo ? View.INVISIBLE : View.VISIBLE);

        return view;
    }

    /**
     * Returns a colour resource id, not a colour. Counts at or below the threshold get the
     * network's main colour, falling back to the studi colour when the network is neither mein nor
     * schueler; a null count or one above the threshold gets gray.
     */
    public int getTextColorForRemainingCoupons(Integer remaining) {
        int color = R.color.studi_main_color;
        if (remaining != null && remaining <= MelterelClient.COUPON_LIMITATION_THRESHOLD) {
            switch (network) {
                case StyledResources.NETWORK_ID_MEIN:
                    color = R.color.mein_main_color;
                    break;
                case StyledResources.NETWORK_ID_SCHUELER:
                    color = R.color.schueler_main_color;
                    break;
            }
        } else {
            color = R.color.gray_color;
        }
        return color;
    }

    public void clear() {
        values.clear();
    }

    /**
     * Adds to the current coupons instead of replacing them.
     */
    public void setItems(List<Coupon> values) {
        this.values.addAll(values);
    }

}
