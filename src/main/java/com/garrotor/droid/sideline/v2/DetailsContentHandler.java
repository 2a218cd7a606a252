/*
 * Builds the HTML that the story details screen shows in one or two web views, from asset
 * templates full of ###NAME### placeholders. initNewsDetails is the entry point: it picks phone or
 * tablet templates, then fills placeholders with screen size, device data, story fields, badges,
 * the neighbouring "more" stories, an optional inline ad fragment and script tags, and loads the
 * finished pages. The static helpers build CSS from templates: getDetailsCss and
 * getCommentShareActionCss walk a CSSRules.Builder through handleCssFonts, which adds one label,
 * reads font, size, color, weight and style rules, and removes the label again before returning.
 * When no stylesheet is loaded, every helper takes built-in defaults instead. Each placeholder
 * must be filled before the page is loaded, because whatever text is left in the string reaches
 * the web view as is.
 */
package com.garrotor.droid.sideline.v2;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.ads.VerveAdUtils;
import com.garrotor.droid.sideline.common.DetailsWebView;
import com.garrotor.droid.sideline.common.EventLogger;
import com.garrotor.droid.sideline.v2.detailshandling.MiddleAdInjectionPosHandler;
import com.garrotor.droid.sideline.v2.flexibleui.CSSElement;
import com.garrotor.droid.sideline.v2.flexibleui.CSSRules;
import com.garrotor.droid.sideline.v2.flexibleui.CSSStyleSheet;
import com.garrotor.droid.sideline.v2.flexibleui.ColorHelper;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssViewHelper;

import java.util.List;

/**
 * Prepares web content for the story details view
 */
public class DetailsContentHandler {

    /**
     * Source of strings, resources and screen size; it also receives the MRAID middle-ad flag and
     * the ad visibility listener set up by initNewsDetails.
     */
    private DetailsActivity detailsActivity;
    private DisplayBlock displayBlock;
    private EventLogger eventLogger;

    /**
     * position indexes contentItems for the story shown, and the two "more" slots are taken from
     * its neighbours, wrapping around at both ends.
     */
    private List<ContentItem> contentItems;
    private int position;
    /**
     * Target size passed to VerveUtils.getThumbUrl for the thumbnails in the tablet "more
     * articles" panel.
     */
    private int imgMoreWidth;
    private int imgMoreHeight;
    /**
     * Put into ###BODY_BACKGROUND_COLOR### as it stands, so it must already be valid CSS color
     * text.
     */
    private String detailsBackgroundColor;
    private boolean isTablet;
    private boolean isLandscape;

    /**
     * Only stores its arguments; all template work waits until initNewsDetails is called.
     */
    public DetailsContentHandler(final DetailsActivity detailsActivity,
                                 final DisplayBlock displayBlock,
                                 final List<ContentItem> contentItems,
                                 final int position,
                                 final int imgMoreWidth,
                                 final int imgMoreHeight,
                                 final String detailsBackgroundColor,
                                 final boolean isTablet,
                                 final boolean isLandscape) {
        this.detailsActivity = detailsActivity;
        this.displayBlock = displayBlock;
        this.contentItems = contentItems;
        this.isTablet = isTablet;
        this.isLandscape = isLandscape;
        this.position = position;
        this.imgMoreWidth = imgMoreWidth;
        this.imgMoreHeight = imgMoreHeight;
        this.detailsBackgroundColor = detailsBackgroundColor;

        // The logger comes from the application singleton, so that instance must exist before this
        // handler is built.
        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    /**
     * Fills the body template, and the header template when headerWebView is non-null, then starts
     * loadVisibilityHandler and loads both. A null headerWebView means title, date, creator and
     * badge all go into the body page. The two offsets are used only when an inline ad fragment is
     * injected.
     */
    public void initNewsDetails(final DetailsWebView webView,
                                final DetailsWebView headerWebView,
                                final int middleAdTopOffset,
                                final int scrollViewOffset,
                                final DetailsActivity.LoadPageVisibilityHandler loadVisibilityHandler) {

        // Throws IndexOutOfBoundsException if position is outside the list, before any template is
        // read.
        ContentItem item = contentItems.get(position);

        String html;
        String cssFileName;

        String htmlArticleHeader = null;
        String cssHeaderFileName = null;

        // Stays true on phones, so the body CSS later gets isMoreItems false and the "more
        // articles" font and background macros are not processed.
        boolean isSinglePaneStory = true;
        if (isTablet) {
            // Example: a tablet in portrait with 5 items gets the two-pane "details_and_more"
            // templates; the same tablet in landscape, or any tablet with a single item, gets the
            // single-pane ones.
            isSinglePaneStory =  contentItems.size() < 2 || isLandscape;
            html = VerveUtils.readAsset(isSinglePaneStory ? "v2_tablet_story_details.html" : "v2_tablet_story_details_and_more.html");
            if (isSinglePaneStory) {
                cssFileName = "v2_tablet_story_details.css";
            } else {
                // ###SCREENSIZE### in the asset name is resolved by the screen-size switch below,
                // so the name must not be read as an asset before then.
                cssFileName = "v2_tablet_story_details_and_more###SCREENSIZE###.css";
            }

            // The header templates are read only when a header view exists; otherwise
            // htmlArticleHeader stays null and every later header step is skipped.
            if (headerWebView != null) {
                htmlArticleHeader = VerveUtils.readAsset(isSinglePaneStory ? "v2_tablet_story_details_header.html" : "v2_tablet_story_details_and_more_header.html");
                if (isSinglePaneStory) {
                    cssHeaderFileName = "v2_tablet_story_details_header.css";
                } else {
                    cssHeaderFileName = "v2_tablet_story_details_and_more###SCREENSIZE###_header.css";
                }
            }
        } else {
            html = VerveUtils.readAsset("v2_story_details.html");
            cssFileName = "v2_story_details.css";
            if (headerWebView != null) {
                htmlArticleHeader = VerveUtils.readAsset("v2_story_details_header.html");
                cssHeaderFileName = "v2_story_details_header.css";
            }
        }

        eventLogger.logDebugConfig("DetailsContentHandler-initNewsDetails", "css filename: " + cssFileName
                + ", cssHeaderFileName: " + cssHeaderFileName);

        // One switch resolves ###SCREENSIZE### in template text and in CSS asset names alike.
        // Example: on an XLARGE screen, "v2_tablet_story_details_and_more###SCREENSIZE###.css"
        // becomes "v2_tablet_story_details_and_more_xlarge.css"; any other size drops the marker.
        switch (VerveUtils.getScreenSize(detailsActivity)) {
            case LARGE:
                html = html.replace("###SCREENSIZE###", "_large");
                cssFileName = cssFileName.replace("###SCREENSIZE###", "_large");
                if (htmlArticleHeader != null) {
                    htmlArticleHeader = htmlArticleHeader.replace("###SCREENSIZE###", "_large");
                    cssHeaderFileName = cssHeaderFileName.replace("###SCREENSIZE###", "_large");
                }
                eventLogger.logDebugConfig("DetailsContentHandler-initNewsDetails", "screen size: large");
                break;
            case XLARGE:
                html = html.replace("###SCREENSIZE###", "_xlarge");
                cssFileName = cssFileName.replace("###SCREENSIZE###", "_xlarge");
                if (htmlArticleHeader != null) {
                    htmlArticleHeader = htmlArticleHeader.replace("###SCREENSIZE###", "_xlarge");
                    cssHeaderFileName = cssHeaderFileName.replace("###SCREENSIZE###", "_xlarge");
                }
                eventLogger.logDebugConfig("DetailsContentHandler-initNewsDetails", "screen size: xlarge");
                break;
            default:
                html = html.replace("###SCREENSIZE###", "");
                cssFileName = cssFileName.replace("###SCREENSIZE###", "");
                if (htmlArticleHeader != null) {
                    htmlArticleHeader = htmlArticleHeader.replace("###SCREENSIZE###", "");
                    cssHeaderFileName = cssHeaderFileName.replace("###SCREENSIZE###", "");
                }
                eventLogger.logDebugConfig("DetailsContentHandler-initNewsDetails", "screen size: default");
                break;
        }
        // Device type and model fill the body template here and the header template just below, so
        // both pages receive the same values.
        html = html.replace("###DEVICETYPE###", isTablet ? "tablet" : "phone");
        html = html.replace("###DEVICEMODEL###", VerveUtils.getDeviceName());

        if (htmlArticleHeader != null) {
            htmlArticleHeader = htmlArticleHeader.replace("###DEVICETYPE###", isTablet ? "tablet" : "phone");
            htmlArticleHeader = htmlArticleHeader.replace("###DEVICEMODEL###", VerveUtils.getDeviceName());

            // Header CSS is built with isMoreItems false whatever the layout, so the "more
            // articles" macros are never processed for the header.
            if (cssHeaderFileName != null) {
                String cssHeader = getDetailsCss(cssHeaderFileName, displayBlock, false);
                htmlArticleHeader = htmlArticleHeader.replace("###STORY-DETAILS-CSS###", cssHeader);
            }
        }

        // The body CSS handles the "more articles" macros only in the two-pane layout, where
        // !isSinglePaneStory is true.
        html = html.replace("###STORY-DETAILS-CSS###", getDetailsCss(cssFileName, displayBlock, !isSinglePaneStory));
        html = html.replace("###COMMENT-SHARE-ACTION-CSS###", getCommentShareActionCss(displayBlock));

        // Only tablets with at least two items fill the "more" slots. In landscape the single-pane
        // template is used, and replace() on a marker it lacks leaves the text unchanged.
        if (isTablet && contentItems.size() > 1) {
            eventLogger.logDebugContent("DetailsContentHandler-initNewsDetails", "inject more articles");

            html = html.replace("###MOREARTICLES###", detailsActivity.getString(R.string.more_articles));

            // Previous story, wrapping to the last one. Example with 5 items: position 0 gives
            // more1_pos 4 and more2_pos 1; position 4 gives more1_pos 3 and more2_pos 0.
            final int more1_pos = position > 0 ? position - 1 : contentItems.size() - 1;
            final int more2_pos;
            // With exactly two items the only other story fills slot 1, and more2_pos -1 hides
            // slot 2 rather than showing the same story twice.
            if (contentItems.size() > 2) {
                more2_pos = position < contentItems.size() - 1 ? position + 1 : 0;
            } else {
                more2_pos = -1;
            }
            final ContentItem more1 = contentItems.get(more1_pos);
            final ContentItem more2 = more2_pos >= 0 ? contentItems.get(more2_pos) : null;

            // A null entry in contentItems hides the slot through ###MORE1_SHOW### "none"; its
            // photo, position and title markers are left unfilled.
            if (more1 != null) {
                String image1URL = null;
                final MediaItem media1 = VerveUtils.getMediaItemWithThumbUrl(more1);
                if (media1 != null) {
                    image1URL = VerveUtils.getThumbUrl(media1, imgMoreWidth, imgMoreHeight, true);
                }
                // The photo cell is shown as "table-cell" only when a non-empty thumbnail URL
                // exists; otherwise it is hidden and its URL marker is blanked.
                if (image1URL != null && image1URL.length() > 0) {
                    html = html.replace("###MORE1_PHOTOSHOW###", "table-cell");
                    html = html.replace("###MORE1_PHOTOURL###", image1URL);
                } else {
                    html = html.replace("###MORE1_PHOTOSHOW###", "none");
                    html = html.replace("###MORE1_PHOTOURL###", "");
                }
                html = html.replace("###MORE1_SHOW###", "inline-table");
                // The neighbour's index in contentItems is written as decimal text.
                html = html.replace("###MORE1_POS###", String.valueOf(more1_pos));
                html = html.replace("###MORE1_TITLE###", more1.getTitle() != null ? more1.getTitle() : "");
            } else {
                html = html.replace("###MORE1_SHOW###", "none");
            }

            // Same steps as slot 1, for the next story.
            if (more2 != null) {
                String image2URL = null;
                final MediaItem media2 = VerveUtils.getMediaItemWithThumbUrl(more2);
                if (media2 != null) {
                    image2URL = VerveUtils.getThumbUrl(media2, imgMoreWidth, imgMoreHeight, true);
                }
                if (image2URL != null && image2URL.length() > 0) {
                    html = html.replace("###MORE2_PHOTOSHOW###", "table-cell");
                    html = html.replace("###MORE2_PHOTOURL###", image2URL);
                } else {
                    html = html.replace("###MORE2_PHOTOSHOW###", "none");
                    html = html.replace("###MORE2_PHOTOURL###", "");
                }
                html = html.replace("###MORE2_SHOW###", "inline-table");
                html = html.replace("###MORE2_POS###", String.valueOf(more2_pos));
                html = html.replace("###MORE2_TITLE###", more2.getTitle() != null ? more2.getTitle() : "");
            } else {
                html = html.replace("###MORE2_SHOW###", "none");
            }
        }

        // Badges
        String htmlBadge = "";
        // Both style strings stay null unless the matching badge is built; the header branch
        // further down uses that to decide which style block it injects.
        String sponsoredBadgeCss = null;
        String premiumBadgeCss = null;
        // Premium is checked first, so an item flagged both premium and sponsored gets only the
        // premium badge.
        if (item.isPremium()) {
            htmlBadge = VerveUtils.readAsset("v2_premium_badge.html");
            String premiumText = detailsActivity.getString(R.string.premium_content);
            // A missing badge template produces no badge: htmlBadge becomes empty and the style
            // placeholder is blanked.
            if (htmlBadge != null) {
                eventLogger.logDebugContent("DetailsContentHandler-initNewsDetails", "inject premium badge");
                // A null or empty premium_content string is replaced by premium_default, so the
                // badge never shows empty text.
                if (VerveUtils.isNullOrEmpty(premiumText)) {
                    eventLogger.logDebugContent("DetailsContentHandler-initNewsDetails", "premium badge text is null, using default");
                    premiumText = detailsActivity.getString(R.string.premium_default);
                }
                htmlBadge = htmlBadge.replace("###PREMIUM###", premiumText);

                // Masking with 0xffffff drops the alpha byte. Example: 0xFF336699 becomes
                // 0x336699, which "#%06X" formats as "#336699"; zero padding keeps small values
                // six digits long.
                int color = (detailsActivity.getResources().getColor(R.color.news_premium_text_background) & 0xffffff);
                int textColor = (detailsActivity.getResources().getColor(R.color.news_premium_text_textColor) & 0xffffff);
                // Overwrite with CSS values if set
                CSSRules rules = VerveApplication.getInstance().getFlexibleUiHandler().getStoryPremiumRules(displayBlock);
                // Stylesheet colors, when present, replace the resource colors one by one; each
                // null value keeps its resource default.
                Integer intColor = rules.getBackgroundColor();
                if (intColor != null) {
                    color = (intColor & 0xffffff);
                }
                intColor = rules.getColor();
                if (intColor != null) {
                    textColor = (intColor & 0xffffff);
                }
                // The dimen text is turned into a bare number: "12.0sp" becomes "12". A stylesheet
                // size of 14.0f becomes "14", while 12.5f stays "12.5".
                String strFontSize = detailsActivity.getString(R.dimen.news_premium_textview_textSize).replace("sp", "").replace(".0", "");
                Float fontSize = rules.getFontSize();
                if (fontSize != null) {
                    strFontSize = String.valueOf(fontSize).replace(".0", "");
                }

                // The CSS asset is used without a null check, unlike the HTML badge asset above.
                premiumBadgeCss = VerveUtils.readAsset("v2_premium_badge.css");
                premiumBadgeCss = premiumBadgeCss.replace("###PREMIUM_SIZE###", strFontSize);
                premiumBadgeCss = premiumBadgeCss.replace("###PREMIUM_BACKGROUND###", String.format("#%06X", color));
                premiumBadgeCss = premiumBadgeCss.replace("###PREMIUM_COLOR###", String.format("#%06X", textColor));

                // Fills the PREMIUM badge font, weight and style macros from the same rules used
                // for the colors.
                premiumBadgeCss = handleBadgeCssFonts(premiumBadgeCss, rules, "PREMIUM");

                // The style block is inlined into the body page; the header page receives the same
                // CSS further down when a header view exists.
                html = html.replace("###PREMIUM-BADGE-STYLE###", "<style type=\"text/css\">" + premiumBadgeCss + "</style>");
            } else {
                htmlBadge = "";
                html = html.replace("###PREMIUM-BADGE-STYLE###", "");
            }
        } else if (item.isSponsored()) {
            htmlBadge = VerveUtils.readAsset("v2_sponsored_badge.html");
            if (htmlBadge != null) {
                eventLogger.logDebugContent("DetailsContentHandler-initNewsDetails", "inject sponsored badge");
                // Unlike the premium path, the sponsored text has no fallback string.
                htmlBadge = htmlBadge.replace("###SPONSORED###", detailsActivity.getString(R.string.sponsored_content));

                // Same color override steps as for premium: the resource color minus alpha,
                // replaced by each stylesheet color that is set.
                int color = (detailsActivity.getResources().getColor(R.color.news_sponsored_text_background) & 0xffffff);
                int textColor = (detailsActivity.getResources().getColor(R.color.news_sponsored_text_textColor) & 0xffffff);

                // Overwrite with CSS values if set
                CSSRules rules = VerveApplication.getInstance().getFlexibleUiHandler().getStorySponsoredRules(displayBlock);
                Integer intColor = rules.getBackgroundColor();
                if (intColor != null) {
                    color = (intColor & 0xffffff);
                }
                intColor = rules.getColor();
                if (intColor != null) {
                    textColor = (intColor & 0xffffff);
                }
                // Example: "11.0sp" becomes "11"; a stylesheet size of 13.0f becomes "13".
                String strFontSize = detailsActivity.getString(R.dimen.news_sponsored_textview_textSize).replace("sp", "").replace(".0", "");
                Float fontSize = rules.getFontSize();
                if (fontSize != null) {
                    strFontSize = String.valueOf(fontSize).replace(".0", "");
                }

                sponsoredBadgeCss = VerveUtils.readAsset("v2_sponsored_badge.css");
                sponsoredBadgeCss = sponsoredBadgeCss.replace("###SPONSORED_SIZE###", strFontSize);
                sponsoredBadgeCss = sponsoredBadgeCss.replace("###SPONSORED_BACKGROUND###", String.format("#%06X", color));
                sponsoredBadgeCss = sponsoredBadgeCss.replace("###SPONSORED_COLOR###", String.format("#%06X", textColor));

                sponsoredBadgeCss = handleBadgeCssFonts(sponsoredBadgeCss, rules, "SPONSORED");

                html = html.replace("###SPONSORED-BADGE-STYLE###", "<style type=\"text/css\">" + sponsoredBadgeCss + "</style>");
            } else {
                htmlBadge = "";
                html = html.replace("###SPONSORED-BADGE-STYLE###", "");
            }
        }

        // Blanks the premium style marker in both pages for non-premium items, so no raw marker
        // reaches the web view.
        if (!item.isPremium()) {
            html = html.replace("###PREMIUM-BADGE-STYLE###", "");
            if (headerWebView != null && htmlArticleHeader != null) {
                htmlArticleHeader = htmlArticleHeader.replace("###PREMIUM-BADGE-STYLE###", "");
            }
        }

        // Same clean-up for the sponsored style marker on items that are not sponsored.
        if (!item.isSponsored()) {
            html = html.replace("###SPONSORED-BADGE-STYLE###", "");
            if (headerWebView != null && htmlArticleHeader != null) {
                htmlArticleHeader = htmlArticleHeader.replace("###SPONSORED-BADGE-STYLE###", "");
            }
        }

        // With no header view the badge goes into the body page. With a header view it goes into
        // the header, and the body's badge marker is blanked.
        if (headerWebView == null) {
            // badges in the body
            html = html.replace("###BADGE###", htmlBadge);
        } else if (htmlArticleHeader != null) {
            // badges in the header
            htmlArticleHeader = htmlArticleHeader.replace("###BADGE###", htmlBadge);
            // The sponsored style is checked first, but at most one of the two strings is
            // non-null, because only one badge branch runs.
            if (sponsoredBadgeCss != null) {
                htmlArticleHeader = htmlArticleHeader.replace(
                        "###SPONSORED-BADGE-STYLE###",
                        "<style type=\"text/css\">" + sponsoredBadgeCss + "</style>");
            } else if (premiumBadgeCss != null) {
                htmlArticleHeader = htmlArticleHeader.replace(
                        "###PREMIUM-BADGE-STYLE###",
                        "<style type=\"text/css\">" + premiumBadgeCss + "</style>");
            }
            html = html.replace("###BADGE###", "");
        }

        // Share visibility comes from a static DetailsActivity method and comment visibility from
        // the activity instance; both feed the HTML built by handleCommentShareActions.
        final String commentShareAction = handleCommentShareActions(detailsActivity, DetailsActivity.isShareActionVisible(item),
                detailsActivity.isCommentActionVisible(item), isTablet, isLandscape);
        // handleCommentShareActions returns null on landscape tablets, so the marker becomes empty
        // there.
        html = html.replace("###COMMENT-SHARE-ACTION###", commentShareAction == null ? "" : commentShareAction);

        // A missing header or footer asset becomes an empty string, so its marker still
        // disappears.
        String htmlHeader = VerveUtils.readAsset("v2_story_header.html");
        html = html.replace("###HEADER###", htmlHeader == null ? "" : htmlHeader);

        String htmlFooter = VerveUtils.readAsset("v2_story_footer.html");
        html = html.replace("###FOOTER###", htmlFooter == null ? "" : htmlFooter);

        // Title, date and creator go into the body page only when there is no header view;
        // otherwise the header page receives them below.
        html = html.replace("###TITLE###", item.getTitle() != null && headerWebView == null ? item.getTitle() : "");
        html = html.replace("###PUBDATE###", item.getPubDate() != null && headerWebView == null ? VerveUtils.formatNewsPubDate(item.getPubDate()) : "");
        // On tablets the creator line starts with "| ".
        html = html.replace("###CREATOR###", item.getCreator() != null  && headerWebView == null ? (isTablet ? "| " : "") + detailsActivity.getString(R.string.creator, item.getCreator()) : "");

        if (htmlArticleHeader != null) {
            // The header page gets the same fields with no headerWebView condition, because it
            // exists only when a header view does.
            htmlArticleHeader = htmlArticleHeader.replace("###TITLE###", item.getTitle() != null ? item.getTitle() : "");
            htmlArticleHeader = htmlArticleHeader.replace("###PUBDATE###", item.getPubDate() != null ? VerveUtils.formatNewsPubDate(item.getPubDate()) : "");
            htmlArticleHeader = htmlArticleHeader.replace("###CREATOR###", item.getCreator() != null ? (isTablet ? "| " : "") + detailsActivity.getString(R.string.creator, item.getCreator()) : "");
        }

        // Body text is the story's own HTML; it may be null, and both the injection step and the
        // ###BODY### replacement handle that.
        String htmlBody = item.getBody();
        // Injecting inline fragment
        String htmlInlineFragment = null;
        // The inline fragment is read only when the display block has an inline ad unit; otherwise
        // it stays null and no ad markers or scripts are added.
        if (displayBlock.isInlineAdunit()) {
            htmlInlineFragment = VerveUtils.readAsset("v2_story_inline_fragment.html");
        }

        // TextUtils.isEmpty treats null and "" the same, so a missing fragment asset or an empty
        // body skips injection.
        if (!TextUtils.isEmpty(htmlInlineFragment) && !TextUtils.isEmpty(htmlBody)) {
            // The injection percentage and the native-ad flag are both read from the fragment's
            // own text.
            final int injectPercentage = VerveUtils.getArticleInlineFragmentPosition(htmlInlineFragment);
            boolean isNativeMiddleAd = VerveUtils.isNativeMiddleAd(htmlInlineFragment);
            eventLogger.logDebugConfig("DetailsContentHandler-initNewsDetails", "Inline fragment inject percentage: " + injectPercentage + ", isNativeMiddleAd: " + isNativeMiddleAd);
            if (isNativeMiddleAd) {
                // Setting the fragment to null removes the inline ad entirely:
                // ###INLINE_FRAGMENT### becomes empty, and the detection script is not added
                // further down.
                if (isTablet && isLandscape) {
                    // no inline ad in tablet landscape
                    htmlInlineFragment = null;
                } else {
                    // flag that this is an MRAID ad so it will be notified when ad is opened in an overlay
                    detailsActivity.setMraidMiddleAd(true);

                    // Only phones in portrait get the centring style; phones in landscape and
                    // tablets in portrait keep the fragment's own style.
                    if (!isTablet && !isLandscape) {
                        // center the fragment's div by replacing its inline style
                        String style = "\"margin-left: auto; margin-right: auto;\"";
                        // Both .* are greedy and . does not cross line breaks, so the match runs
                        // from the first <div to the last style= and last quote on that line. Only
                        // the first such match is replaced.
                        htmlInlineFragment = htmlInlineFragment.replaceFirst("(<div.*style\\s*=\\s*)['\"].*['\"]", "$1" + style);
                    }
                }
            }

            // The handler is built on the raw body; a returned index of -1 means no injection
            // point was found and the body is left as is.
            MiddleAdInjectionPosHandler injectionPosHandler = new MiddleAdInjectionPosHandler(htmlBody);

            final int index = injectionPosHandler.getInjectionPositionForPercentage(injectPercentage);
            if (index != -1) {
                // The marker is inserted at the returned character offset inside the body text.
                final StringBuilder buff = new StringBuilder(htmlBody);
                // The actual content is injected later
                buff.insert(index, "###INLINE_FRAGMENT###");
                htmlBody = buff.toString();
            }
        }

        // The body has to go in before ###INLINE_FRAGMENT### is replaced, because a marker
        // inserted above exists in html only after this line.
        html = html.replace("###BODY###", htmlBody == null ? "": htmlBody);
        html = html.replace("###INLINE_FRAGMENT###", htmlInlineFragment != null ? htmlInlineFragment : "");
        // Example: if the dimen reads "48.0dip", it is parsed to 48 and the minimum height becomes
        // 56; landscape tablets get 0. Integer.parseInt throws if the dimen text has any other
        // form.
        html = html.replace("###BODY_MINHEIGHT###", isTablet && isLandscape ? "0" : String.valueOf(Integer.parseInt(detailsActivity.getString(R.dimen.details_item_controls_button_size_4x).replace("dip", "").replace(".0", "")) + 8));
        // A null story link becomes an empty string.
        html = html.replace("###STORYLINK###", item.getLink() != null ? item.getLink() : "");

        // Query param
        html = addInlineAdQueryParams(html);

        // The bridge script tag is added to both pages only when a flexible-UI stylesheet is
        // loaded; otherwise its marker is blanked in both.
        if (VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet() != null) {
            html = html.replace("###CSS_BRIDGE_SCRIPT###", "<script type=\"text/javascript\" src=\"file:///android_asset/"
                    + "v2_css_bridge_script.js" + "\"></script>");

            if (htmlArticleHeader != null) {
                htmlArticleHeader = htmlArticleHeader.replace("###CSS_BRIDGE_SCRIPT###",
                        "<script type=\"text/javascript\" src=\"file:///android_asset/"
                                + "v2_css_bridge_script.js" + "\"></script>");
            }
        } else {
            html = html.replace("###CSS_BRIDGE_SCRIPT###", "");
            if (htmlArticleHeader != null) {
                htmlArticleHeader = htmlArticleHeader.replace("###CSS_BRIDGE_SCRIPT###", "");
            }
        }

        // ad position detection script
        if (!TextUtils.isEmpty(htmlInlineFragment)) {
            // This block runs whenever the fragment is non-empty, even if no injection index was
            // found and the fragment never reached the page.
            eventLogger.logDebugContent("DetailsContentHandler-initNewsDetails", "Inject inline fragment, is MraidAd: " + detailsActivity.isMraidMiddleAd());
            html = html.replace("###DETECT_AD_POS_SCRIPT###", "<script type=\"text/javascript\" src=\"file:///android_asset/"
                    + "v2_detect_ad_pos_script.js" + "\"></script>");
            // Only the exact text "<body>" is rewritten. %s prints the boolean as "true" or
            // "false", which is passed to bodyOnLoad.
            html = html.replace("<body>", String.format("<body onLoad=\"bodyOnLoad(%s)\">", detailsActivity.isMraidMiddleAd()));

            // The middle-ad handler is created first so that getMiddleAdHandler on the next line
            // can return it.
            webView.initMiddleAdHandler(middleAdTopOffset, scrollViewOffset);

            // The listener is attached only when the activity has an ad view; it gets the story
            // position so the activity can tell which page reports.
            if (detailsActivity.getAdView() != null && webView.getMiddleAdHandler() != null) {
                webView.getMiddleAdHandler().setWebObjectVisibilityListener(detailsActivity, position);
            }
        } else {
            html = html.replace("###DETECT_AD_POS_SCRIPT###", "");
        }

        // Filled last in the body page; no header marker is handled for the background.
        html = html.replace("###BODY_BACKGROUND_COLOR###", detailsBackgroundColor);

        // Begin post-load processing
        loadVisibilityHandler.start();

        // loadVisibilityHandler is started before either load call, and the header page is loaded
        // before the body, both with the same template base URL.
        if (headerWebView != null) {
            headerWebView.loadDataWithBaseURL(detailsActivity.getString(R.string.template_base_url), htmlArticleHeader, "text/html", "utf-8", null);
        }

        webView.loadDataWithBaseURL(detailsActivity.getString(R.string.template_base_url), html, "text/html", "utf-8", null);
    }

    /**
     * Every "vervetag.js" in the page gets "#" plus the inline ad query appended, so the
     * parameters go into the URL fragment rather than the query string.
     */
    private String addInlineAdQueryParams(String html) {

        if (html.contains("vervetag.js")) {
            // Add query params to vervetag.js
            html = html.replace("vervetag.js",
                    "vervetag.js" + "#" + VerveAdUtils.getInlineAdQuery(displayBlock));
        }
        return html;
    }

    /**
     * Chooses the icon variant for the article background color: a dark background gets the
     * "light" icon and a light one gets the "dark" icon. Action types without a case leave the
     * result null.
     */
    public static String createWebviewDrawableUrl(final Context context, final DetailsActivity.ActionType actionType) {
        String url = null;

        final int detailsColor = context.getResources().getColor(R.color.appv2_article_background);
        // The background is read from the appv2_article_background resource, not from the
        // detailsBackgroundColor passed to instances.
        final boolean isDarkColor = VerveUtils.isColorDark(detailsColor);

        switch (actionType) {
            case SAVE:
                url = createWebviewDrawableUrl(isDarkColor ? "btn_save_light" : "btn_save_dark");
                break;
            case UNSAVE:
                url = createWebviewDrawableUrl(isDarkColor ? "btn_unsave_light" : "btn_unsave_dark");
                break;
            case COMMENT:
                url = createWebviewDrawableUrl(isDarkColor ? "btn_comment_ligh" : "btn_comment_dark");
                break;
            case SHARE:
                url = createWebviewDrawableUrl(isDarkColor ? "btn_share_light" :
                        "btn_share_dark");
                break;
        }
        return url;
    }

    private static String createWebviewDrawableUrl(final String drawableName) {
        return String.format("file:///android_res/drawable/%s.png", drawableName);
    }

    /**
     * Returns null when the CSS asset is missing; otherwise all the comment and share macros are
     * filled, with stylesheet values where set and the defaults below otherwise.
     */
    public static String getCommentShareActionCss(final DisplayBlock displayBlock) {
        String css = VerveUtils.readAsset("v2_details_comment_share_action.css");
        if (css != null) {
            String commentColor = "#515151";
            String shareColor = "#515151";
            final CSSStyleSheet stylesheet = VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet();
            if (stylesheet != null) {
                // Scope is the "story" screen plus the "story actions" label; the text color for
                // comments is read from that scope.
                CSSRules.Builder builder = new CSSRules.Builder(stylesheet, CssViewHelper.createCSSAttributes(displayBlock));
                builder.addScreen("story");
                builder.addMulti(CSSElement.CSSKind.LABEL, "story actions");

                CSSRules labelRules = builder.build();

                // Comments
                Integer intColor = labelRules.getColor();
                if (intColor != null) {
                    commentColor = ColorHelper.getCssColorString(intColor);
                }

                // Drops the "story actions" entry before handleCssFonts, which adds the label
                // itself and removes it again.
                builder.removeLast();
                css = handleCssFonts(builder, css, "actions share");

                // Share
                intColor = labelRules.getColor();
                if (intColor != null) {
                    shareColor = ColorHelper.getCssColorString(intColor);
                }

                // The call before this one has already removed its own label, so this removal
                // takes off another entry from the builder.
                builder.removeLast();
                css = handleCssFonts(builder, css, "actions comment");
            } else {
                // With no stylesheet, handleCssFonts gets empty CSSRules, so every font macro
                // takes its "story actions" defaults.
                css = handleCssFonts(null, css, "actions comment");
                css = handleCssFonts(null, css, "actions share");
            }

            // The color macros are filled after the font macros; "#515151" stays wherever no
            // stylesheet color was found.
            css = css.replace("###COMMENT-ACTION-TEXT-COLOR###", commentColor);
            css = css.replace("###SHARE-ACTION-TEXT-COLOR###", shareColor);
        }
        return css;
    }

    /**
     * Reads one CSS asset and fills its font macros for body, title, byline and date, and for the
     * "more articles" panel when isMoreItems is true. Returns null when the asset is missing.
     */
    public static String getDetailsCss(final String cssAsset,
                                       final DisplayBlock displayBlock,
                                       final boolean isMoreItems) {

        String css = VerveUtils.readAsset(cssAsset);
        if (css != null) {
            CSSRules.Builder builder = null;

            final CSSStyleSheet stylesheet = VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet();
            if (stylesheet != null) {
                builder = new CSSRules.Builder(stylesheet, CssViewHelper.createCSSAttributes(displayBlock));
                // Base scope for the article fonts: the "story" screen and "web-content" view;
                // body rules are read at this level.
                builder.addScreen("story").addView("web-content");
            } else {
                // remove web font macros
                css = css.replace("###TITLE-FONT-FACE###", "").replace("###BYLINE-FONT-FACE###", "")
                        .replace("###DATE-FONT-FACE###", "").replace("###BODY-FONT-FACE###", "")
                        .replace("###TITLE-FONT-FAMILY###", "").replace("###BODY-FONT-FAMILY###", "")
                        .replace("###BYLINE-FONT-FAMILY###", "").replace("###DATE-FONT-FAMILY###", "");

                // Without a stylesheet the two-pane CSS gets the "#f6f6f6" background here,
                // because the background step below needs a builder.
                if (isMoreItems) {
                    // remove web font macros; the background gets the default below
                    css = css.replace("###MORE-ARTICLES-TITLE-FONT-FACE###", "")
                            .replace("###MORE-ARTICLES-ITEM-FONT-FACE###", "")
                            .replace("###MORE-ARTICLES-BACKGROUND-COLOR###", "#f6f6f6");
                }
            }

            // With a null builder, handleCssFonts falls back to empty rules, so this and the later
            // calls still fill every macro with defaults.
            css = handleCssFonts(builder, css, "body");

            if (builder != null) {
                // Title, byline and date are looked up inside "title-container", which is stacked
                // on the web-content scope and stays there for all three calls.
                builder.addView("title-container");
            }
            css = handleCssFonts(builder, css, "title");
            css = handleCssFonts(builder, css, "byline");
            css = handleCssFonts(builder, css, "date");

            if (isMoreItems) {
                // Background color
                if (builder != null) {
                    // The builder is cleared and rebuilt for the related-stories collection, so
                    // the title-container scope does not apply to the background or the cell
                    // fonts.
                    builder.clear();
                    builder.addViewMulti("story related-stories-collection");
                    // Alpha is masked off as for the badges. Example: 0x80EEEEEE becomes
                    // "#EEEEEE".
                    Integer intColor = builder.build(false).getBackgroundColor();
                    if (intColor != null) {
                        intColor = (intColor & 0xffffff);
                    }
                    // When the stylesheet sets no background for the related-stories collection,
                    // or there is no stylesheet, "#f6f6f6" is used.
                    final String strColor = intColor != null ? String.format("#%06X", intColor) : "#f6f6f6";

                    css = css.replace("###MORE-ARTICLES-BACKGROUND-COLOR###", strColor);
                }

                // Passing true makes handleCssFonts take its related-stories branches;
                // "collection-cell" is matched there either way.
                css = handleCssFonts(builder, css, "collection-cell", true);

                if (builder != null) {
                    // The related-stories title is looked up under the "story" screen alone,
                    // without the collection view.
                    builder.clear();
                    builder.addScreen("story");
                }
                css = handleCssFonts(builder, css, "related-stories-title", true);
            }
        }
        return css;
    }

    private static String createFontFaceStr(final String fontName,
                                            final String fontFile) {

        return String.format("@font-face {font-family: %s; src: url('file:///android_asset/fonts/%s')}", fontName, fontFile);
    }

    /**
     * Same as the four-argument form with isMoreArticles false.
     */
    private static String handleCssFonts(final CSSRules.Builder builder, String css, String detailsItem) {
        return handleCssFonts(builder, css, detailsItem, false);
    }

    /**
     * Fills the six FONT-FACE, FONT-FAMILY, FONT-SIZE, FONT-COLOR, FONT-WEIGHT and FONT-STYLE
     * macros for one item. An unrecognised item, "title" with isMoreArticles true, or
     * "related-stories-title" with it false, leaves css unchanged. A non-null builder always has
     * its last entry removed before returning.
     */
    private static String handleCssFonts(final CSSRules.Builder builder, String css, String detailsItem, final boolean isMoreArticles) {

        CSSRules rules;
        if (builder != null) {
            // share and comment actions are looked up under the common actions label
            final String originalItem = detailsItem;
            // Both action items are looked up under the shared "story actions" label; the original
            // name is restored so the branch below can still tell comment from share.
            if ("actions comment".equals(detailsItem)  ||
                    "actions share".equals(detailsItem)) {
                detailsItem = "story actions";
            }
            // build(false) is used for every label lookup here, as in the collection background
            // step of getDetailsCss.
            rules = builder.addLabel(detailsItem).build(false);
            detailsItem = originalItem;
        } else {
            rules = new CSSRules();
        }

        String fontName = null;
        String macroFontFace = null;
        String macroFontFamily = null;
        String macroFontSize = null;
        String macroFontColor = null;
        String macroFontWeight = null;
        String macroFontStyle = null;
        String macroPrefix = null;

        // Font
        if ("title".equals(detailsItem) && !isMoreArticles) {
            // fontName becomes the CSS family name in the generated @font-face, and macroPrefix
            // selects the ###PREFIX-SUFFIX### macros.
            fontName = "TitleFont";
            macroPrefix = "TITLE";
        } else if ("byline".equals(detailsItem)) {
            fontName = "ByLineFont";
            macroPrefix = "BYLINE";
        } else if ("date".equals(detailsItem)) {
            fontName = "DateFont";
            macroPrefix = "DATE";
        } else if ("body".equals(detailsItem)) {
            fontName = "BodyFont";
            macroPrefix = "BODY";
        } else if ("actions comment".equals(detailsItem)) {
            // The action items switch to "story actions" so the default size, color, weight and
            // family lookups below find their entries.
            detailsItem = "story actions";
            fontName = "CommentFont";
            macroPrefix = "COMMENT";
        } else if ("actions share".equals(detailsItem)) {
            detailsItem = "story actions";
            fontName = "ShareFont";
            macroPrefix = "SHARE";
        } else if ("related-stories-title".equals(detailsItem) && isMoreArticles) {
            fontName = "MoreArticlesTitleFont";
            macroPrefix = "MORE-ARTICLES-TITLE";
        } else if ("collection-cell".equals(detailsItem)) {
            fontName = "MoreArticlesItemFont";
            macroPrefix = "MORE-ARTICLES-ITEM";
        }

        if (macroPrefix != null) {
            // Example: prefix "BYLINE" gives "###BYLINE-FONT-FACE###" up to
            // "###BYLINE-FONT-STYLE###".
            macroFontFace = getMacroString(macroPrefix, "FONT-FACE");
            macroFontFamily = getMacroString(macroPrefix, "FONT-FAMILY");
            macroFontSize = getMacroString(macroPrefix, "FONT-SIZE");
            macroFontColor = getMacroString(macroPrefix, "FONT-COLOR");
            macroFontWeight = getMacroString(macroPrefix, "FONT-WEIGHT");
            macroFontStyle = getMacroString(macroPrefix, "FONT-STYLE");
        }

        if (!TextUtils.isEmpty(macroPrefix)) {
            final String fontFile = rules.getFont();
            final String fontFamily = rules.getFontFamily();
            // A font file wins over a font family. The file is declared under fontName, which the
            // family macro then refers to.
            if (!TextUtils.isEmpty(fontFile)) {
                // Inject the font file if set, otherwise fall back to a font family
                String fontFace = createFontFaceStr(fontName, fontFile);
                css = css.replace(macroFontFace, fontFace);
                css = css.replace(macroFontFamily, String.format("font-family: %s;", fontName));
            } else if (!TextUtils.isEmpty(fontFamily)) {
                css = css.replace(macroFontFace, "");
                css = css.replace(macroFontFamily, String.format("font-family: %s;", fontFamily));
            } else {
                css = css.replace(macroFontFace, "");
                // Only "story actions" has a default family ("sans-serif"); all other items get an
                // empty family macro.
                final String family = getDefaultFontFamily(detailsItem);
                css = css.replace(macroFontFamily, family != null ? String.format("font-family: %s;", family) : "");
            }

            String fontSize = getDefaultFontSize(detailsItem);
            Float cssFontSize = rules.getFontSize();
            if (cssFontSize != null) {
                // The stylesheet size becomes whole pixels: 17.6f becomes "17px". Otherwise the
                // default, a percentage or pixel value, is used.
                fontSize = String.format("%dpx", cssFontSize.intValue());
            }
            css = css.replace(macroFontSize, fontSize);

            String fontColor = getDefaultFontColor(detailsItem);
            Integer intColor = rules.getColor();
            if (intColor != null) {
                // A stylesheet color replaces the default hex or named color.
                fontColor = ColorHelper.getCssColorString(intColor);
            }
            css = css.replace(macroFontColor, fontColor);

            // The stylesheet value comes first, then the item default. A null or empty result
            // becomes an empty macro, so the template drops the declaration.
            String fontWeight = rules.getWebFontWeight();
            if (TextUtils.isEmpty(fontWeight)) {
                fontWeight = getDefaultFontWeight(detailsItem);
            }
            fontWeight = getFontWeightCssString(fontWeight);
            fontWeight = fontWeight == null ? "" : fontWeight;
            css = css.replace(macroFontWeight, fontWeight);

            String fontStyle = rules.getWebFontStyle();
            if (TextUtils.isEmpty(fontStyle)) {
                fontStyle = getDefaultFontStyle(detailsItem);
            }
            fontStyle = getFontStyleCssString(fontStyle);
            fontStyle = fontStyle == null ? "" : fontStyle;
            css = css.replace(macroFontStyle, fontStyle);
        }
        // Undoes the addLabel above, so this call does not leave its label on the builder.
        if (builder != null) {
            builder.removeLast();
        }
        return css;
    }

    /**
     * Whole css file is passed for processing, css value macro must be unique for badges,
     * and should start with ###PREMIUM or ###SPONSORED
     */
    public static String handleBadgeCssFonts(String css, CSSRules rules, final String tag) {
        // fonts props
        String macro;
        // Unlike handleCssFonts, a font family wins over a font file here; the file is used only
        // when no family is set.
        final String fontFile = rules.getFont();
        final String fontFamily = rules.getFontFamily();
        if (!TextUtils.isEmpty(fontFamily)) {
            macro = String.format("###%s-BADGE-FONT-FAMILY###", tag);
            css = css.replace(String.format("###%s-BADGE-FONT-FACE###", tag), "");

            css = css.replace(macro, String.format("font-family: %s;", fontFamily));

        } else if (!TextUtils.isEmpty(fontFile)) {
            macro = String.format("###%s-BADGE-FONT-FACE###", tag);
            // Inject the font file
            final String fontName = String.format("%sBadgeFont", tag);
            String fontFace = createFontFaceStr(fontName, fontFile);
            css = css.replace(macro, fontFace);

            macro = String.format("###%s-BADGE-FONT-FAMILY###", tag);
            css = css.replace(macro, String.format("font-family: %s;", fontName));
        } else {
            // No font family nor font set, remove from css
            css = css.replace(String.format("###%s-BADGE-FONT-FACE###", tag), "");
            css = css.replace(String.format("###%s-BADGE-FONT-FAMILY###", tag), "");
        }

        // Font weight
        macro = String.format("###%s-BADGE-FONT-WEIGHT###", tag);
        // Only stylesheet values are used for badge weight and style; with none set, both macros
        // become empty.
        String fontWeight = getFontWeightCssString(rules.getWebFontWeight());
        fontWeight = fontWeight == null ? "" : fontWeight;
        css = css.replace(macro, fontWeight);

        // Font style
        macro = String.format("###%s-BADGE-FONT-STYLE###", tag);
        String fontStyle = getFontStyleCssString(rules.getWebFontStyle());
        fontStyle = fontStyle == null ? "" : fontStyle;
        css = css.replace(macro, fontStyle);

        return css;
    }

    /**
     * Example: ("DATE", "FONT-COLOR") gives "###DATE-FONT-COLOR###".
     */
    private static String getMacroString(final String prefix, final String suffix) {
        return String.format("###%s-%s###", prefix, suffix);
    }

    /**
     * Returns the declaration for non-empty input; null or "" comes back unchanged, and callers
     * turn null into "".
     */
    private static String getFontWeightCssString(final String fontWeight) {
        if (!TextUtils.isEmpty(fontWeight)) {
            return String.format("font-weight: %s;", fontWeight);
        }
        return fontWeight;
    }

    /**
     * Same rule for font-style: non-empty input gives "font-style: x;", and null or "" is returned
     * unchanged.
     */
    private static String getFontStyleCssString(final String fontStyle) {
        if (!TextUtils.isEmpty(fontStyle)) {
            return String.format("font-style: %s;", fontStyle);
        }

        return fontStyle;
    }

    /**
     * Percentages scale the article text relative to the page; the related-stories items use fixed
     * pixels by screen size instead. Unknown items get "100%".
     */
    private static String getDefaultFontSize(final String detailsItem) {

        String fontSize = "100%";

        if ("title".equals(detailsItem)) {
            fontSize = "140%";
        } else if ("byline".equals(detailsItem)) {
            fontSize = "80%";
        } else if ("date".equals(detailsItem)) {
            fontSize = "100%";
        } else if ("body".equals(detailsItem)) {
            fontSize = "100%";
        } else if ("story actions".equals(detailsItem)) {
            fontSize = "100%";
        } else if ("related-stories-title".equals(detailsItem)
                || "collection-cell".equals(detailsItem)) {
            // Screen size is taken from the application context here, not from the activity used
            // by initNewsDetails.
            switch (VerveUtils.getScreenSize(VerveApplication.getInstance().getApplicationContext())) {
                case LARGE:
                    fontSize = "15px";
                    break;
                case XLARGE:
                    fontSize = "18px";
                    break;
                default:
                    fontSize = "12px";
                    break;
            }
        }
        return fontSize;
    }

    /**
     * Returns null for every item except "story actions"; the caller then blanks the family macro.
     */
    private static String getDefaultFontFamily(final String detailsItem) {
        String family = null;

        if ("story actions".equals(detailsItem)) {
            family = "sans-serif";
        }
        return family;
    }

    /**
     * Byline weight is set to "normal" only on phones; on tablets the byline has no default
     * weight.
     */
    private static String getDefaultFontWeight(final String detailsItem) {
        String fontWeight = null;
        if (!VerveUtils.isTablet() && "byline".equals(detailsItem)) {
            fontWeight = "normal";
        } else if ("related-stories-title".equals(detailsItem)) {
            fontWeight = "bold";
        } else if ("story actions".equals(detailsItem)) {
            fontWeight = "normal";
        }
        return fontWeight;
    }

    /**
     * Only the date defaults to italic; every other item, including unknown ones, gets "normal".
     */
    private static String getDefaultFontStyle(final String detailsItem) {
        return "date".equals(detailsItem) ? "italic" :
                "normal";
    }

    /**
     * Hex defaults for the article items; the related-stories items default to "black".
     */
    private static String getDefaultFontColor(final String detailsItem) {
        String fontColor = "#515151";

        if ("title".equals(detailsItem)) {
            fontColor = "#515151";
        } else if ("byline".equals(detailsItem)) {
            fontColor = "#808080";
        } else if ("date".equals(detailsItem)) {
            fontColor = "#252525";
        } else if ("body".equals(detailsItem)) {
            fontColor = "#515151";
        } else if ("story actions".equals(detailsItem)) {
            fontColor = "#515151";
        } else if ("related-stories-title".equals(detailsItem)
                || "collection-cell".equals(detailsItem)) {
            fontColor = "black";
        }
        return fontColor;
    }

    /**
     * Returns null on landscape tablets, where no action block is built; otherwise returns the
     * filled action template.
     */
    public static String handleCommentShareActions(final Context context,
                                                   final boolean isShareVisible,
                                                   final boolean isCommentVisible,
                                                   final boolean isTablet,
                                                   final boolean isLandscape) {
        String html = null;
        if (!isTablet || !isLandscape) {
            // The template is used without a null check, so a missing asset would make the first
            // replace() throw.
            html = VerveUtils.readAsset("v2_details_comment_share_action.html");

            // The icon URLs follow the article background resource through
            // createWebviewDrawableUrl; a null URL becomes an empty src.
            final String imageCommentStr = DetailsContentHandler.createWebviewDrawableUrl(context, DetailsActivity.ActionType.COMMENT);
            final String imageShareStr = DetailsContentHandler.createWebviewDrawableUrl(context, DetailsActivity.ActionType.SHARE);
            html = html.replace("###IMAGE-URL-COMMENT-ACTION###", imageCommentStr == null ? "" : imageCommentStr);
            html = html.replace("###IMAGE-URL-SHARE-ACTION###", imageShareStr == null ? "" : imageShareStr);
            html = html.replace("###TEXT-COMMENT-ACTION###", context.getString(R.string.article_comment));
            html = html.replace("###TEXT-SHARE-ACTION###", context.getString(R.string.article_share));

            html = html.replace("###VISIBILITY-SHARE-ACTION###", isShareVisible ? "block" : "none");
            html = html.replace("###VISIBILITY-COMMENT-ACTION###", isCommentVisible ? "block" : "none");
            // The separator line is shown whenever at least one of the two actions is visible.
            html = html.replace("###VISIBILITY-LINE-ACTION###", isShareVisible || isCommentVisible ? "block" : "none");
        }
        return html;
    }
}
