package net.obveno.android.tools;

/**
 * Start, end and url of a link within a text.
 */
class LinkSpec {

    /**
     * start and end are character positions within the text.
     */
    int start;
    int end;
    String url;
}
