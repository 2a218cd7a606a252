package com.garrotor.capi;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers of the content API client.
 */
public class VerveUtils {

    public static boolean isValid(String value) {
        return value != null && value.trim().length() > 0;
    }

    /** Moves the parser to the next start tag of that name; fails at the end of the document. */
    public static void skipToTag(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
        int event = parser.getEventType();
        while (!(event == XmlPullParser.START_TAG && name.equals(parser.getName()))) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("No <" + name + "> in the response");
            }
            event = parser.next();
        }
    }

    /** Releases the response's body. */
    public static void finished(HttpResponse response) {
        HttpEntity entity = response == null ? null : response.getEntity();
        if (entity == null) {
            return;
        }
        try {
            InputStream in = entity.getContent();
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            Logger.logDebug("Closing the response failed: " + e.getMessage());
        }
    }
}
