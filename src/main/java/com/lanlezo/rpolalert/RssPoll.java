/*
 * Downloads an Atom feed from a URL and turns it into a FeedEntryList with an XmlPullParser. poll
 * opens the stream and places the parser on the root tag. parse walks the root's children, passing
 * each entry element to readEntry and everything else to skip. readEntry fills one FeedEntry from
 * its child elements, using readText for text elements and readAttr for empty elements that carry
 * their value in an attribute. Each reader leaves the parser on the end tag of the element it
 * consumed, so the loops above take the next END_TAG they meet as their own closing tag.
 */
package com.lanlezo.rpolalert;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class RssPoll {
    /**
     * The X pattern letter accepts a zone written as Z or as an hour offset.
     */
    private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
    /**
     * Group 2 captures the game number, and the optional first group allows an r. host prefix.
     */
    private static final Pattern mIdPattern = Pattern.compile("tag:(r\\.)?rpol\\.net,2005:game:([0-9]+):[0-9]+:[0-9]+");

    static FeedEntryList poll(String url) throws IOException, XmlPullParserException, ParseException {
        XmlPullParser parser = Xml.newPullParser();
        FeedEntryList feedEntryList = null;

        // Open the feed stream and parse it
        while (feedEntryList == null) {
            try (InputStream inputStream = new URL(url).openStream()) {
                // With namespace processing off, tags match by their literal names, and a null
                // namespace in require matches any.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding from the stream.
                parser.setInput(inputStream, null);
                parser.nextTag();
                feedEntryList = parse(parser);
            }
        }

        return feedEntryList;
    }

    private static FeedEntryList parse(XmlPullParser parser) throws IOException, XmlPullParserException, ParseException {
        FeedEntryList feedEntryList = new FeedEntryList();
        // Throws unless the root element is feed.
        parser.require(XmlPullParser.START_TAG, null, "feed");

        // Child elements are fully consumed by readEntry or skip, so the first END_TAG seen here
        // is the feed's own.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("entry")) {
                FeedEntry entry = readEntry(parser);
                feedEntryList.add(entry);
            } else {
                skip(parser);
            }
        }

        return feedEntryList;
    }

    private static FeedEntry readEntry(XmlPullParser parser) throws IOException, XmlPullParserException, ParseException {
        parser.require(XmlPullParser.START_TAG, null, "entry");

        FeedEntry feedEntry = new FeedEntry();

        while (true) {
            // Child readers stop on their own end tag, so an END_TAG reached here closes the
            // entry.
            if (parser.next() == XmlPullParser.END_TAG) {
                return feedEntry;
            }

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            switch (name) {
                case "category":
                    String category = readAttr(parser, "category", "term");
                    // Any term containing "forum" marks a forum, and anything else a game.
                    feedEntry.category = category.toLowerCase().contains("forum") ? FeedEntry.CAT_FORUMS : FeedEntry.CAT_GAMES;
                    break;
                case "id":
                    String id = readText(parser, "id");
                    Matcher matcher = mIdPattern.matcher(id);
                    // For example, an id ending in game:123:4:5 yields 123; an id that does not
                    // match is kept whole.
                    if (matcher.matches()) {
                        feedEntry.id = matcher.group(2);
                    } else {
                        feedEntry.id = id;
                    }
                    break;
                case "summary":
                    String summary = readText(parser, "summary");
                    // Lower-casing makes both checks case-insensitive, and one summary may set
                    // both flags.
                    summary = summary.toLowerCase();
                    feedEntry.newPosts = summary.contains("public");
                    feedEntry.newMessages = summary.contains("private");
                    break;
                case "title":
                    feedEntry.name = readText(parser, "title");
                    break;
                case "updated":
                    String date = readText(parser, "updated");
                    // A value that does not fit mDateFormat throws ParseException and fails the
                    // whole poll.
                    feedEntry.date = mDateFormat.parse(date);
                    break;
                case "link":
                    feedEntry.url = readAttr(parser, "link", "href");
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must start on a start tag; depth counts open tags. For an element a with one empty child
        // b, start b raises depth to 2, end b lowers it to 1, and end a ends the loop.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }

    private static String readText(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, name);
        String result = "";
        // An element with no text yields an empty string; otherwise nextTag moves past the text to
        // the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, name);
        return result;
    }

    private static String readAttr(XmlPullParser parser, String name, String attr) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, name);
        // An absent attribute gives null, and nextTag then expects nothing but whitespace before
        // the element's end tag.
        String result = parser.getAttributeValue(null, attr);
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, name);
        return result;
    }
}
