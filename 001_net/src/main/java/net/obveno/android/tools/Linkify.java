package net.obveno.android.tools;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Link finder for feed texts: each match of the pattern becomes a link to scheme + match, e.g.
 * through the network's dereferer. A match whose optional groups 1 to 5 matched (a leading "@"
 * of a mail address or check-in, or an "href=" quote) stays plain text.
 */
public class Linkify {

    /**
     * @return whether any link was added
     */
    public static boolean addLinks(TextView text, Pattern pattern, String scheme) {
        SpannableString s = SpannableString.valueOf(text.getText());
        ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();
        Matcher m = pattern.matcher(s);
        while (m.find()) {
            if (!isPrefixed(m)) {
                LinkSpec spec = new LinkSpec();
                spec.start = m.start();
                spec.end = m.end();
                String url = m.group();
                spec.url = url.regionMatches(true, 0, scheme, 0, scheme.length()) ? url : scheme + url;
                links.add(spec);
            }
        }
        // The view is left untouched when nothing matched.
        if (links.isEmpty()) {
            return false;
        }
        for (LinkSpec link : links) {
            s.setSpan(new URLSpan(link.url), link.start, link.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text.setText(s);
        MovementMethod method = text.getMovementMethod();
        // Spans only react to taps under a LinkMovementMethod; an existing one is kept, and none
        // is set when links are not clickable.
        if (!(method instanceof LinkMovementMethod) && text.getLinksClickable()) {
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return true;
    }

    private static boolean isPrefixed(Matcher m) {
        // A pattern with fewer groups checks only those it has; groups from 6 on never suppress a
        // link.
        for (int i = 1; i <= Math.min(5, m.groupCount()); i++) {
            if (m.group(i) != null) {
                return true;
            }
        }
        return false;
    }
}
