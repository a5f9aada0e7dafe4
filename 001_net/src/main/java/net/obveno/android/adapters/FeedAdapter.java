/*
 * Builds a feed list from a Feed response, keeping only status updates, new friends, noble-profile
 * friends and new photos, each shown in a FeedView. Comments for the kept items are stored by
 * their itemGuid, and getView passes a row's comment record to its view when one exists. Items the
 * user owns are rewritten before storing, with sender name and wording changed. The constructor
 * also starts an asynchronous white-list request whose result is parsed into MyWhiteList when it
 * succeeds. When scrolling comes to rest, visible rows are rebound in place.
 */
package net.obveno.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.view.FeedView;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.Comments;
import net.obveno.api.client.response.Feed;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedAdapter extends BaseAdapter {
    /**
     * TAG for logging
     */
    static final String TAG = FeedAdapter.class.getSimpleName();

    private Context context;
    private List<JSONObject> feedItems;

    /**
     * Comment records keyed by item GUID; only items that have one get an entry.
     */
    private HashMap<String, JSONObject> commentItems;
    /**
     * Stays null until the white-list call succeeds and its values parse as a JSON array.
     */
    private JSONArray MyWhiteList;

    /**
     * Width handed to every FeedView in getView; 0 until set_width is called.
     */
    private int width;
    /**
     * Constructor
     *
     * @param context The activity context
     */
    public FeedAdapter(Context context) {
        this.context = context;
        feedItems = new ArrayList<JSONObject>();
        commentItems = new HashMap<String, JSONObject>();
        get_white_list();
    }

    public void set_width(int width) {
        this.width = width;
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
        FeedView feed;
        // Any non-null recycled view is cast to FeedView, so this adapter expects to get back only
        // views it created.
        if (convertView != null) {
            feed = (FeedView) convertView;
        } else {
            feed = new FeedView(context);
        }
        JSONObject item = (JSONObject) getItem(position);
        feed.setItem(item);
        String itemID = item.optString("itemGuid", "");
        if (commentItems.containsKey(itemID)) {
            JSONObject comment = commentItems.get(itemID);
            feed.setComment(comment);
        }
        feed.set_width(width);
        return feed;
    }

    /**
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView,
     * int)
     */
    public void onScrollStateChanged(final AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // After 100 ms each visible child is handed back to getView as its convertView,
                // rebinding it in place with item, comment and width.
                view.postDelayed(new Runnable() {
                    public void run() {
                        int first = view.getFirstVisiblePosition();
                        int count = view.getChildCount();
                        for (int i = 0; i < count; i++) {
                            getView(first + i, view.getChildAt(i), view);
                        }
                    }
                }, 100);
                break;
        }
    }

    /**
     * Does not notify; setItems notifies after adding the new items, even for an empty feed.
     */
    public void clear() {
        feedItems.clear();
        commentItems.clear();
    }

    /**
     * Replace the items with the given feed and its comments.
     *
     * @param feed The feed.
     * @param comments The comments of the feed items.
     */
    public void setItems(Feed feed, Comments comments) {
        clear();
        addItems(feed, comments);
        notifyDataSetChanged();
    }

    public void addItems(Feed feed, Comments comments) {
        // An empty feed returns before notifying; setItems still notifies after it.
        int size = feed.getCount();
        if (size == 0) {
            return;
        }
        JSONArray feedArray = feed.getItemArray();
        for (int i = 0; i < size; i++) {
            JSONObject feedItem = feedArray.optJSONObject(i);
            if (skipFeedItem(feedItem)) {
                continue;
            }

            //Modify if it is own item
            if(feedItem.has("isOwner"))
            {
                // For an owned item the sender becomes Du and every Hat sich anywhere in the
                // serialized object becomes Hast dich; the object is then reparsed from that text.
                // If reparsing fails, the item keeps only the sender change.
                try {
                    boolean isOwner = feedItem.getBoolean("isOwner");
                    if(isOwner)
                    {
                        feedItem.put("senderName", "Du");
                        String text = feedItem.toString();
                        text = text.replace("Hat sich","Hast dich");
                        feedItem = new JSONObject(text);
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
            feedItems.add(feedItem);
            // Comments are looked up by the item's itemGuid, read after any rewrite.
            String itemId = feedItem.optString("itemGuid");
            JSONObject commentItem = comments.getComment(itemId);
            if (commentItem != null) {
                commentItems.put(itemId, commentItem);
            }
        }
        notifyDataSetChanged();
    }


   public void get_white_list() {
        // Both error callbacks are empty, so on failure MyWhiteList keeps its previous value.
        VZApiClient.getInstance(context).getWhiteList(new VZRpcCallback<VZCommonResponse>() {
            @Override
            public void onSuccess(VZCommonResponse result) {
                System.out.println("onSuccess");
                String white_list_result = result.getValues().toString();

                try {
                    MyWhiteList = new JSONArray(white_list_result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onVZServerException(VZServerException exception) {}

            @Override
            public void onRpcException(RpcException exception) {}
        });
    }
    /**
     * Some feed item types are of no interest to us.
     */
    private boolean skipFeedItem(JSONObject feedItem) {
        // Returns false only for the four listed types, which are kept; every other type,
        // including a missing one read as an empty string, is skipped.
        boolean rt = true;
        String type = feedItem.optString("type");
        if (type.equals("STATUS_UPDATE")
                || type.equals("FRIEND_NEW")
                || type.equals("FRIEND_NEW_NOBLE_PROFILE")
                || type.equals("PHOTO_NEW")) {
            rt = false;
        }

        return rt;
    }

    /**
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount() {
        return feedItems.size();
    }

    /**
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return feedItems.get(position);
    }

    /**
     * Returns null for items that have no stored comment record.
     */
    public JSONObject getComments(String itemId) {
        return commentItems.get(itemId);
    }

    /**
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
