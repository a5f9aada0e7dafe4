/*
 * Renders one comment from a JSONObject: the author avatar, the name, a timestamp formatted by
 * Utils.getTime, and an HTML body with emoticon images and clickable web links. setItem stores the
 * object and then fills each part from its keys. It uses optString, so a missing key becomes empty
 * text rather than an exception. The resources, the emoticon image getter and the link colour are
 * set up once in init and reused on every setItem call.
 */
package net.obveno.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obveno.android.R;
import net.obveno.android.emoticons.EmoticonImageGetter;
import net.obveno.android.emoticons.EmoticonPreprocessor;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;

import org.json.JSONObject;

public class CommentView extends LinearLayout {
    private ImageView avatar;
    private TextView timestamp;
    private TextView author;
    private TextView text;
    private Resources resources;
    private StyledResources styledResources;
    private EmoticonImageGetter imageGetter;
    /**
     * Matches a compact UTC stamp such as 20140307T091502Z, with year, month, day, hour, minute
     * and second each in its own group.
     */
    private Pattern timestampPattern = Pattern.compile(
            "(\\d{4})(\\d{2})(\\d{2})T(\\d{2})(\\d{2})(\\d{2})Z");
    private JSONObject commentItem;

    public CommentView(Context context) {
        super(context);
        init();
    }

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        resources = getContext().getResources();
        styledResources = new StyledResources(getContext());
        imageGetter = new EmoticonImageGetter(getContext());

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.comment_view, this, true);

        avatar = (ImageView) findViewById(R.id.avatar);
        author = (TextView) findViewById(R.id.fullname);
        text = (TextView) findViewById(R.id.text);
        timestamp = (TextView) findViewById(R.id.timestamp);

        text.setAutoLinkMask(Linkify.WEB_URLS);
        text.setLinkTextColor(styledResources.getColor("main_color"));
    }

    public void setItem(JSONObject item) {
        commentItem = item;
        setAvatar();
        setTimestamp();
        setText();
        author.setText(item.optString("authorName", ""));
    }

    private void setAvatar() {
        // Captured as final locals, so the click listener opens the profile of the author this
        // view showed when setItem ran.
        final String userId = commentItem.optString("authorKey");
        final String imageUrl = commentItem.optString("authorImage");
        Utils.setImage(getContext(), avatar, imageUrl);
        avatar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getContext().startActivity(
                        Utils.getViewProfileInTabIntent(userId));
            }
        });
    }

    private void setTimestamp() {
        // The date comes as yyyyMMddTHHmmssZ in GMT and is parsed by hand
        String strangeTime = commentItem.optString("commentDate", "");
        Matcher matcher = timestampPattern.matcher(strangeTime);
        boolean found = matcher.find();

        // find also matches a stamp embedded in longer text, while an empty or malformed date
        // leaves the timestamp blank.
        if (!found || matcher.groupCount() != 6) {
            timestamp.setText("");
            // Could not apply a format to strangeTime
        } else {
            Calendar cal = new GregorianCalendar();
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Calendar months start at 0, so 03 becomes 2. The current milliseconds left in the
            // calendar are discarded by the division by 1000 below.
            cal.set(Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)) - 1,
                    Integer.parseInt(matcher.group(3)),
                    Integer.parseInt(matcher.group(4)),
                    Integer.parseInt(matcher.group(5)),
                    Integer.parseInt(matcher.group(6)));
            // Utils.getTime receives seconds since the epoch; for example, 20140307T091502Z gives
            // 1394183702.
            timestamp.setText(Utils.getTime(resources, cal
                    .getTimeInMillis() / 1000L));
        }
    }

    private void setText() {
        String comment = commentItem.optString("commentText", "");
        // Angle brackets are escaped before EmoticonPreprocessor adds its own markup, so tags
        // typed in a comment show as text while the generated HTML still renders.
        comment = comment.replaceAll("<", "&lt;");
        comment = comment.replaceAll(">", "&gt;");
        comment = EmoticonPreprocessor.createHtml(comment);
        // Done after the escaping, because Html.fromHtml would otherwise collapse newlines into
        // spaces.
        comment = comment.replaceAll("\n", "<br>");
        text.setText(Html.fromHtml(comment, imageGetter, null));
    }
}
