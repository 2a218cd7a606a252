package com.garrotor.advert.resources;

/**
 * Ad page templates for phones (a 320 x 50 banner).
 * Placeholders: ###RAW### (the ad's HTML), ###PHOTO###, ###TEXT###, ###TRACKING### (image,
 * alternate text and tracking pixel URLs). The link http://showadd is the click, which the ad
 * view sends to the ad's click-through URL.
 */
public final class HtmlTemplatePhone {
    private HtmlTemplatePhone() {
    }

    private static final String HEAD = "<!DOCTYPE html>\n<html>\n<head>\n"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
            + "<style type=\"text/css\">body { margin: 0; padding: 0; overflow: hidden; background-color: transparent; } ";
    static final String BOX = "div.adwrapper { margin: 0 auto; max-width: 320px; max-height: 50px; overflow: hidden; } "
            + "img.center { margin: 0 auto; display: block; max-width: 100%; }";
    private static final String BODY = "</style>\n</head>\n<body>\n<div class=\"adwrapper\">";
    private static final String IMAGE = "<a href=\"http://showadd\"><img src=\"###PHOTO###\" alt=\"###TEXT###\" class=\"center\"></a>";
    private static final String END = "</div>\n</body>\n</html>";

    public static final String FULLSCREEN_RAW_HTML = HEAD + "div.adwrapper { width: 100%; height: 100%; }" + BODY + "###RAW###" + END;

    public static final String RAW_HTML = HEAD + BOX + BODY + "###RAW###" + END;

    public static final String TRACKING_AD_HTML = HEAD + BOX + BODY + IMAGE
            + "<div style=\"display: none\"><img src=\"###TRACKING###\"></div>" + END;

    public static final String REGULAR_HTML = HEAD + BOX + BODY + IMAGE + END;
}
