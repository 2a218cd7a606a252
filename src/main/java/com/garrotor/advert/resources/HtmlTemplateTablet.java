package com.garrotor.advert.resources;

/**
 * Ad page templates for tablets: the phone ones, with the ad box of a 728 x 90 banner.
 */
public final class HtmlTemplateTablet {
    private HtmlTemplateTablet() {
    }

    private static String forTablet(String phoneTemplate) {
        return phoneTemplate.replace(HtmlTemplatePhone.BOX, HtmlTemplatePhone.BOX.replace("320px", "728px").replace("50px", "90px"));
    }

    public static final String FULLSCREEN_RAW_HTML = HtmlTemplatePhone.FULLSCREEN_RAW_HTML;

    public static final String RAW_HTML = forTablet(HtmlTemplatePhone.RAW_HTML);

    public static final String TRACKING_AD_HTML = forTablet(HtmlTemplatePhone.TRACKING_AD_HTML);

    public static final String REGULAR_HTML = forTablet(HtmlTemplatePhone.REGULAR_HTML);
}
