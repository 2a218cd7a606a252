/*
 * Reads the whole HTTP body as UTF-8 text. If the text is not blank, it walks it with a pull
 * parser and builds one Ad from the text of the tags inside the first ad element. An empty body,
 * or XML without an ad element, leaves ad null, and isEmpty reports that. Tracking parameters are
 * held separately and set by the caller.
 */
package com.garrotor.advert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * The ad server's reply. An empty body, or an adresponse element without an ad, means no ad:
 * <pre>
 * &lt;adresponse&gt;
 *   &lt;ad type="raw"&gt;&lt;raw&gt;&lt;![CDATA[html]]&gt;&lt;/raw&gt;&lt;/ad&gt;
 *   or &lt;ad type="image"&gt;&lt;image/&gt;&lt;clickthrough/&gt;&lt;tracking/&gt;&lt;alt/&gt;&lt;/ad&gt;
 * &lt;/adresponse&gt;
 * </pre>
 */
public class AdResponse implements IAdTrackParams {
    private Ad ad;
    private Map<String, String> adTrackParams = new HashMap<String, String>();

    public void parseResponse(URLConnection connection) throws IOException, XmlPullParserException {
        InputStream in = connection.getInputStream();
        String xml;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the body in 4096-byte chunks until read returns -1. The finally block closes
            // the stream even if reading fails.
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            xml = new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
        if (xml.trim().length() == 0) {
            return;
        }
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        Map<String, String> fields = null;
        String type = null;
        String tag = null;
        // Text is stored under the most recent start tag, and each end tag clears that tag, so
        // whitespace between closed tags is skipped. A later text event for the same tag replaces
        // the earlier value.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                // Only the first ad element creates the field map and sets the type. Tags from any
                // later ad elements write into the same map.
                if ("ad".equals(tag) && fields == null) {
                    fields = new HashMap<String, String>();
                    type = parser.getAttributeValue(null, "type");
                }
            } else if (event == XmlPullParser.TEXT && fields != null && tag != null) {
                fields.put(tag, parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                tag = null;
            }
        }
        if (fields != null) {
            // A raw ad with no raw text gets an empty string, so useRawResponse is true. For any
            // other type, raw is null. The full XML is kept as the ad's adcell response.
            ad = new Ad("raw".equals(type) ? nonNull(fields.get("raw")) : null, fields.get("image"),
                    fields.get("clickthrough"), fields.get("tracking"), fields.get("alt"), xml);
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public boolean isEmpty() {
        return ad == null;
    }

    public Ad getAd() {
        return ad;
    }


    @Override
    public Map<String, String> getAdTrackParams() {
        return adTrackParams;
    }

    @Override
    public void setAdTrackParams(Map<String, String> params) {
        adTrackParams = params;
    }
}
