/*
 * A chat title bar that inflates an avatar, a name and a status line, and exposes a setter for
 * each. Callers push the name, the online flag and the image URL into the inflated views.
 * getFullName reads the name back from the TextView, so it returns whatever text was last placed
 * there.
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

public class ChatHeader extends RelativeLayout {
    private ImageView avatar;
    private TextView fullname;
    private TextView status;

    public ChatHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatHeader(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chat_header, this, true);

        avatar = (ImageView) findViewById(R.id.avatar);
        fullname = (TextView) findViewById(R.id.fullname);
        status = (TextView) findViewById(R.id.status);
    }

    public void setFullName(String fullName) {
        fullname.setText(fullName);
    }

    public void setOnlineStatus(boolean online) {
        // The two labels are fixed English strings, not string resources.
        status.setText(online? "Online" : "Offline");
    }

    public void setImage(String imageUrl) {
        // A null URL clears the avatar through Utils.clearImage, so an earlier picture is removed
        // instead of being kept.
        if (imageUrl != null) {
            Utils.setImage(getContext(), avatar, imageUrl);
        } else {
            Utils.clearImage(avatar);
        }
    }

    public String getFullName() {
        return fullname.getText().toString();
    }
}
