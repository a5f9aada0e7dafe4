/*
 * Wraps a string as a CharSequence and lets each subclass turn it into clickable links in a
 * TextView through Linkify. The constructor normalizes the text once and the CharSequence methods
 * read from that copy, so lengths and indices refer to the normalized text. Web, Phone and Email
 * use Linkify's built-in detectors, while Maps turns the whole text into a single geo link.
 */
package net.obveno.android.tools;

import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Pattern;

public abstract class LinkifyText implements CharSequence {

    protected String text;

    public LinkifyText(String text) {
        // Input that Utils.isEmpty accepts becomes "", and carriage returns are removed, so
        // "a\r\nb" is stored as "a\nb".
        this.text = Utils.isEmpty(text) ? "" : text.replaceAll("\r", "");
    }

    public abstract void linkifyInto(TextView textView);

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text;
    }

    // ========================================
    //
    // STATIC CLASSES
    //
    // ========================================

    public static class Maps extends LinkifyText {

        public Maps(String text) {
            super(text);
        }

        // Just matches everything, so the whole text becomes one link.
        private final Pattern pattern = Pattern.compile(".*", Pattern.DOTALL);

        @Override
        public void linkifyInto(TextView textView) {
            textView.setText(this.text);
            // The pattern matches the entire text and Linkify puts the geo scheme before the
            // match, so the text "Main St 1" links to geo:0,0?q=Main St 1.
            Linkify.addLinks(textView, this.pattern, "geo:0,0?q=");
        }
    }

    public static class Web extends LinkifyText {

        public Web(String text) {
            super(text);
        }

        @Override
        public void linkifyInto(TextView textView) {
            textView.setText(this.text);
            Linkify.addLinks(textView, Linkify.WEB_URLS);
        }
    }

    public static class Phone extends LinkifyText {

        public Phone(String text) {
            super(text);
        }

        public void linkifyInto(TextView textView) {
            textView.setText(this.text);
            Linkify.addLinks(textView, Linkify.PHONE_NUMBERS);
        }
    }

    public static class Email extends LinkifyText {

        public Email(String text) {
            super(text);
        }

        @Override
        public void linkifyInto(TextView textView) {
            textView.setText(this.text);
            Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES);
        }
    }
}
