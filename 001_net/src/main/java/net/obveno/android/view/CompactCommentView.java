/*
 * A smaller comment row that inflates an avatar, an author name and a plain text body, and fills
 * each through its own setter. Unlike CommentView, it takes no JSON, adds no click handler and
 * does no HTML, emoticon or link processing, so callers pass ready-made values.
 */
package net.obveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.tools.Utils;

public class CompactCommentView extends RelativeLayout {
    private ImageView avatar;
    private TextView author;
    private TextView text;

    public CompactCommentView(Context context) {
        super(context);
        init();
    }

    public CompactCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.compact_comment_view, this, true);

        avatar = (ImageView) findViewById(R.id.avatar);
        author = (TextView) findViewById(R.id.fullname);
        text = (TextView) findViewById(R.id.text);
    }

    public void setAvatar(String url) {
        // The URL goes straight to Utils.setImage, with no null branch like the one in
        // ChatHeader.setImage.
        Utils.setImage(getContext(), avatar, url);
    }

    public void setAuthor(String autor) {
        author.setText(autor);
    }

    public void setText(String content) {
        text.setText(content);
    }
}
