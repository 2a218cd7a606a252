/*
 * Turns a pull parser positioned on a channel element into a list of content items, kept in feed
 * order, plus an API status. parse walks the channel's child tags and hands each item to
 * parseItem. It passes any other element, with its whole subtree, to skip, which keeps the parser
 * in step with the nesting.
 */
package com.garrotor.capi;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A content server answer: an RSS-like &lt;channel&gt; whose &lt;item&gt;s carry the id of their
 * display block, their story fields and &lt;media&gt;, plus the API status.
 */
public class Channel {

    /**
     * Weekday and month names, day, year, time and a numeric zone offset, as the text of pubDate.
     */
    private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    private final List<ContentItem> items = new ArrayList<ContentItem>();

    private String apiStatus;

    /** Reads the channel; the parser stands on its start tag and ends on its end tag. */
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws unless the parser stands on a channel start tag, so a call at the wrong position
        // fails at once.
        parser.require(XmlPullParser.START_TAG, null, "channel");
        // nextTag skips whitespace and returns the channel's end tag when no children are left,
        // which ends the loop. Non-whitespace text here makes it throw.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("item".equals(parser.getName())) {
                items.add(parseItem(parser));
            } else if ("apiStatus".equals(parser.getName())) {
                // nextText leaves the parser on the element's end tag, so the next nextTag moves
                // on to the following sibling.
                apiStatus = parser.nextText();
            } else {
                skip(parser);
            }
        }
    }

    public List<ContentItem> getItems() {
        return items;
    }

    public String getApiStatus() {
        return apiStatus;
    }

    private ContentItem parseItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        ContentItem item = new ContentItem();
        String blockId = parser.getAttributeValue(null, "displayBlockId");
        // When VerveUtils.isValid accepts the attribute, it is trimmed and parsed, so " 42 "
        // becomes 42. Otherwise the id is 0.
        item.setDisplayBlockId(VerveUtils.isValid(blockId) ? Integer.parseInt(blockId.trim()) : 0);
        item.setType(parser.getAttributeValue(null, "type"));
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing attribute
        // reads as false.
        item.setPremium(Boolean.parseBoolean(parser.getAttributeValue(null, "premium")));
        item.setSponsored(Boolean.parseBoolean(parser.getAttributeValue(null, "sponsored")));
        item.setPartnerModuleName(parser.getAttributeValue(null, "partnerModuleName"));
        item.setPartnerModuleId(parser.getAttributeValue(null, "partnerModuleId"));
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if ("media".equals(name)) {
                MediaItem media = new MediaItem();
                media.setUrl(parser.getAttributeValue(null, "url"));
                media.setThumbnailUrl(parser.getAttributeValue(null, "thumbnail"));
                media.setMediaType(parser.getAttributeValue(null, "type"));
                media.setCaption(parser.getAttributeValue(null, "caption"));
                item.getMediaItems().add(media);
                // The attributes are read while the parser is on the start tag, and skip then
                // consumes the media element up to its end tag, including any children.
                skip(parser);
            } else if ("guid".equals(name)) {
                item.setExternalId(parser.nextText());
            } else if ("title".equals(name)) {
                item.setTitle(parser.nextText());
            } else if ("description".equals(name)) {
                item.setBody(parser.nextText());
            } else if ("link".equals(name)) {
                item.setLink(parser.nextText());
            } else if ("creator".equals(name)) {
                item.setCreator(parser.nextText());
            } else if ("adCelAnnotate".equals(name)) {
                item.setAdCelAnnotate(parser.nextText());
            } else if ("pubDate".equals(name)) {
                String date = parser.nextText();
                try {
                    // The US locale keeps English day and month names parsable on any device. An
                    // unparsable date is logged, and the item keeps a null date.
                    item.setPubDate(new SimpleDateFormat(DATE_FORMAT, java.util.Locale.US).parse(date.trim()));
                } catch (ParseException e) {
                    Logger.logDebug("Unreadable date: " + date);
                }
            } else {
                skip(parser);
            }
        }
        return item;
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called on a start tag. depth counts the open elements, starting at 1 for the
        // current one, and the loop stops right after the matching end tag: for <a><b/></a>, depth
        // goes 1, 2, 1, 0.
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }
}
