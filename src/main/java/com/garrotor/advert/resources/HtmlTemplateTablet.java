package com.garrotor.advert.resources;

/**
 * Ad page templates for tablets (a 728 x 90 banner).
 * Placeholders: ###RAW### (the ad's HTML), ###PHOTO###, ###TEXT###, ###TRACKING### (image,
 * alternate text and tracking pixel URLs). The link http://showadd is the click, which the ad
 * view sends to the ad's click-through URL.
 */
public final class HtmlTemplateTablet {
    private HtmlTemplateTablet() {
    }

    public static final String FULLSCREEN_RAW_HTML = "<!DOCTYPE html>\n<html>\n<head>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
            + "<style type=\"text/css\">body { margin: 0; padding: 0; overflow: hidden; background-color: transparent; } div.adwrapper { width: 100%; height: 100%; }</style>\n</head>\n<body>\n"
            + "<div class=\"adwrapper\">###RAW###" + "</div>\n</body>\n</html>";

    public static final String RAW_HTML = "<!DOCTYPE html>\n<html>\n<head>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
            + "<style type=\"text/css\">body { margin: 0; padding: 0; overflow: hidden; background-color: transparent; } div.adwrapper { margin: 0 auto; max-width: 728px; max-height: 90px; overflow: hidden; } img.center { margin: 0 auto; display: block; max-width: 100%; }</style>\n</head>\n<body>\n"
            + "<div class=\"adwrapper\">###RAW###" + "</div>\n</body>\n</html>";

    public static final String TRACKING_AD_HTML = "<!DOCTYPE html>\n<html>\n<head>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
            + "<style type=\"text/css\">body { margin: 0; padding: 0; overflow: hidden; background-color: transparent; } div.adwrapper { margin: 0 auto; max-width: 728px; max-height: 90px; overflow: hidden; } img.center { margin: 0 auto; display: block; max-width: 100%; }</style>\n</head>\n<body>\n"
            + "<div class=\"adwrapper\"><a href=\"http://showadd\"><img src=\"###PHOTO###\" alt=\"###TEXT###\" class=\"center\"></a>"
            + "<div style=\"display: none\"><img src=\"###TRACKING###\"></div>" + "</div>\n</body>\n</html>";

    public static final String REGULAR_HTML = "<!DOCTYPE html>\n<html>\n<head>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
            + "<style type=\"text/css\">body { margin: 0; padding: 0; overflow: hidden; background-color: transparent; } div.adwrapper { margin: 0 auto; max-width: 728px; max-height: 90px; overflow: hidden; } img.center { margin: 0 auto; display: block; max-width: 100%; }</style>\n</head>\n<body>\n"
            + "<div class=\"adwrapper\"><a href=\"http://showadd\"><img src=\"###PHOTO###\" alt=\"###TEXT###\" class=\"center\"></a>" + "</div>\n</body>\n</html>";
}
