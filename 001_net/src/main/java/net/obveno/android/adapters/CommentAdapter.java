/*
 * Lists the comments of one feed item, each bound into a CommentView. setFeedGuid must be called
 * first, since addItems looks up the item's comment record by that id and appends the entries of
 * its comments array. setItems replaces the list by clearing and adding, while addItems appends to
 * what is there; both notify observers. When scrolling comes to rest, the visible rows are bound
 * again in place.
 */
package net.obveno.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import net.obveno.android.view.CommentView;
import net.obveno.api.client.response.Comments;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {

    /**
     * Id of the feed item whose comments are shown; null until setFeedGuid is called.
     */
    private String feedId;
    private Context context;
    private List<JSONObject> commentItems;

    /**
     * Constructor
     *
     * @param context The activity context
     */
    public CommentAdapter(Context context) {
        this.context = context;

        commentItems = new ArrayList<JSONObject>();
    }

    /**
     * @see android.widget.Adapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Positions past the end give null rather than an exception from the list.
        if (position >= getCount()) {
            return null;
        }

        CommentView comment;
        // Only a CommentView can be reused; any other recycled view is replaced by a new one.
        if (convertView != null && (convertView instanceof CommentView)) {
            // re-use the recycled view
            comment = (CommentView) convertView;
        } else {
            comment = new CommentView(context);
        }
        JSONObject item = (JSONObject) getItem(position);
        comment.setItem(item);
        return comment;
    }

    /**
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView,
     * int)
     */
    public void onScrollStateChanged(final AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // After a 100 ms delay, each visible child is passed back to getView as its own
                // convertView, so the same view object is rebound with the data at its position;
                // the returned view is not needed.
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


    public void clear() {
        commentItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Replace the items with the comments of the current feed item.
     *
     * @param comments The comments.
     */
    public void setItems(Comments comments) {
        commentItems.clear();
        addItems(comments);
        notifyDataSetChanged();
    }

    public void addItems(Comments comments) {
        // If the comments response has no record for this id, or the record has no comments array,
        // nothing is added and observers are not notified.
        JSONObject fullComment = comments.getComment(feedId);
        if (fullComment != null) {
            JSONArray commentsData = fullComment.optJSONArray("comments");
            if (commentsData != null) {
                int size = commentsData.length();
                for (int i = 0; i < size; i++) {
                    JSONObject feedItem = commentsData.optJSONObject(i);
                    commentItems.add(feedItem);
                }
                notifyDataSetChanged();
            }
        }

    }

    /**
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount() {
        return commentItems.size();
    }

    /**
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return commentItems.get(position);
    }

    /**
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setFeedGuid(String s) {
        feedId = s;
    }
}
