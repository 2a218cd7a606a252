package com.garrotor.droid.sideline.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.Logger;
import com.garrotor.droid.sideline.v2.videoplayer.VideoPlayerActivity;
import com.garrotor.droid.sideline.v2.videoplayer.VideoPlayerParams;
import com.garrotor.droid.sideline.managers.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.garratia.inuit.android.io.IOUtil;

import java.util.ArrayList;
import java.util.Arrays;
import android.graphics.drawable.Drawable;
import java.util.Calendar;
import java.util.TimeZone;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.URLUtil;

/**
 * The app's shared helpers.
 */
public class VerveUtils {

    public enum BreakingNewsDisplayType {
        CLASSIC, TICKER, STACKED
    }

    public enum BreakingNewsDisplayOrientation {
        HORIZONTAL, VERTICAL
    }

    private static Resources resources() {
        return VerveApplication.getInstance().getResources();
    }

    public static BreakingNewsDisplayType getBreakingNewsDisplayType() {
        return BreakingNewsDisplayType.valueOf(resources().getString(R.string.breaking_news_display_type));
    }

    public static BreakingNewsDisplayOrientation getBreakingNewsDisplayStyle() {
        return BreakingNewsDisplayOrientation.valueOf(resources().getString(R.string.breaking_news_display_style));
    }

    public static boolean breakingNewsAllowClose() {
        return resources().getBoolean(R.bool.breaking_news_allow_close);
    }

    /**
     * Dark when the perceived brightness is below half.
     */
    public static boolean isColorDark(int color) {
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return brightness < 0.5;
    }

    public static boolean isTablet() {
        return resources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static long getContentRefreshTimeMs(String blockName, boolean isHomepage) {
        int minutes = resources().getInteger(isHomepage ? R.integer.homepage_refresh_time_minutes : R.integer.content_refresh_time_minutes);
        return minutes * 60000L;
    }

    public static boolean isShowHighlightBetweenStories() {
        return resources().getBoolean(R.bool.show_highlight_between_stories);
    }

    public static void showDialogOK(String title, String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private static int landscapeSplashRes() {
        return resources().getIdentifier("splash_landscape", "drawable", VerveApplication.getInstance().getPackageName());
    }

    public static boolean isLandscapeSplashImgAvailable() {
        return landscapeSplashRes() != 0;
    }

    public static void setSplashImage(ImageView splashView, int orientation) {
        if (splashView != null) {
            boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE && isLandscapeSplashImgAvailable();
            splashView.setImageResource(landscape ? landscapeSplashRes() : R.drawable.splash);
        }
    }

    public static void setMastheadLogoImage(ImageView logo) {
        if (logo != null) {
            logo.setImageResource(R.drawable.masthead_logo);
        }
    }

    public static int getAppThemeRes() {
        return R.style.AppTheme;
    }

    /**
     * "a=1&b=2" gives the pairs (a, 1), (b, 2); a name without "=" gets an empty value.
     */
    public static ArrayList<Pair<String, String>> parsePreviewUrlParameters(String query) {
        ArrayList<Pair<String, String>> parameters = new ArrayList<>();
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.length() > 0) {
                    int eq = part.indexOf('=');
                    String name = eq < 0 ? part : part.substring(0, eq);
                    String value = eq < 0 ? "" : part.substring(eq + 1);
                    parameters.add(new Pair<>(Uri.decode(name), Uri.decode(value)));
                }
            }
        }
        return parameters;
    }

    public enum ScreenSize {
        SMALL, NORMAL, LARGE, XLARGE
    }

    public static ScreenSize getScreenSize(Context context) {
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return ScreenSize.SMALL;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return ScreenSize.LARGE;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return ScreenSize.XLARGE;
            default:
                return ScreenSize.NORMAL;
        }
    }

    /**
     * The text of an asset file, or null when it cannot be read.
     */
    public static String readAsset(String fileName) {
        InputStream in = null;
        try {
            in = VerveApplication.getInstance().getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            Logger.logWarning("VerveUtils - could not read asset " + fileName, e);
            return null;
        } finally {
            IOUtil.close(in);
        }
    }

    public static int pixFromDip(int dip, Context context) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static String formatNewsPubDate(Date date) {
        return new SimpleDateFormat("MMMM d, yyyy h:mm a", Locale.getDefault()).format(date);
    }

    /**
     * The inline fragment's data-position attribute: where in the body (percent) it goes; 50 when
     * it names none.
     */
    public static int getArticleInlineFragmentPosition(String inlineFragment) {
        Matcher m = Pattern.compile("data-position\\s*=\\s*['\"](\\d+)['\"]").matcher(inlineFragment);
        return m.find() ? Integer.parseInt(m.group(1)) : 50;
    }

    /**
     * Whether the inline fragment is a slot for the app's own (MRAID) ad view:
     * data-native-ad="true".
     */
    public static boolean isNativeMiddleAd(String inlineFragment) {
        return Pattern.compile("data-native-ad\\s*=\\s*['\"]true['\"]").matcher(inlineFragment).find();
    }

    /**
     * QA preview parameters are valid when there is at least one and each has a name and a
     * value; a "size" must be "WIDTHxHEIGHT".
     */
    public static boolean checkQAPreviewParameters(ArrayList<Pair<String, String>> parameters, Context context) {
        if (parameters == null || parameters.isEmpty()) {
            return false;
        }
        for (Pair<String, String> pair : parameters) {
            if (pair.first.isEmpty() || pair.second.isEmpty()) {
                return false;
            }
            if ("size".equals(pair.first) && !pair.second.matches("\\d+x\\d+")) {
                return false;
            }
        }
        return true;
    }

    /**
     * The WDT forecast URL template (_LAT_, _LON_, _UNITS_; HTML-escaped): the "wdt_endpoint"
     * setting, else the app's resource.
     */
    public static String getWDTEndpoint(Context context) {
        String endpoint = PreferenceManager.getDefaultSharedPreferences(context).getString("wdt_endpoint", null);
        return TextUtils.isEmpty(endpoint) ? context.getString(R.string.wdt_endpoint) : endpoint;
    }

    public static String getWDTApiKey() {
        return VerveApplication.getInstance().getString(R.string.wdt_api_key);
    }

    /**
     * The item's first media item that has a thumbnail, or null.
     */
    public static MediaItem getMediaItemWithThumbUrl(ContentItem item) {
        if (item.getMediaItems() != null) {
            for (MediaItem media : item.getMediaItems()) {
                if (!isNullOrEmpty(media.getThumbnailUrl())) {
                    return media;
                }
            }
        }
        return null;
    }

    /**
     * The media item's thumbnail URL; an image's own URL stands in when it has no thumbnail. The
     * size is the one the image is shown at (the content server serves one size).
     */
    public static String getThumbUrl(MediaItem media, int width, int height, boolean crop) {
        if (!isNullOrEmpty(media.getThumbnailUrl())) {
            return media.getThumbnailUrl();
        }
        String type = media.getMediaType();
        return type != null && type.startsWith("image/") ? media.getUrl() : null;
    }

    /**
     * Stores the remote CSS of a diagnostics deep link: "url" (the CSS address) and "refresh" (the
     * auto-refresh period in seconds; none or -1: refresh once).
     */
    public static void parseCssDiagnosticsQuery(String query) {
        SettingsManager settings = SettingsManager.getInstance();
        for (Pair<String, String> parameter : parsePreviewUrlParameters(query)) {
            if ("url".equals(parameter.first)) {
                settings.setCSSDiagnosticsUrl(parameter.second);
            } else if ("refresh".equals(parameter.first)) {
                try {
                    settings.setCSSDiagnosticsRefreshTime(Integer.parseInt(parameter.second));
                } catch (NumberFormatException e) {
                    Logger.logDebug("CSS diagnostics refresh is not a number: " + parameter.second);
                }
            }
        }
    }

    private static final Pattern TIME_OF_DAY = Pattern.compile("(\\d{1,2}):(\\d{2})");

    // ---- Chartbeat settings (resources) ----

    public static boolean isChartbeatActive() {
        return VerveApplication.getInstance().getResources().getBoolean(R.bool.chartbeat_active);
    }

    public static String getChartbeatAccountID() {
        return VerveApplication.getInstance().getString(R.string.chartbeat_account_id);
    }

    public static String getChartbeatDomain() {
        return VerveApplication.getInstance().getString(R.string.chartbeat_domain);
    }

    public static String getChartbeatSubDomain() {
        return VerveApplication.getInstance().getString(R.string.chartbeat_sub_domain);
    }

    public static String getPrefix() {
        return VerveApplication.getInstance().getString(R.string.chartbeat_prefix);
    }

    public static String getSuffix() {
        return VerveApplication.getInstance().getString(R.string.chartbeat_suffix);
    }

    public static int getMaxTitleLength() {
        return VerveApplication.getInstance().getResources().getInteger(R.integer.chartbeat_max_title_length);
    }

    public static String getProducer() {
        return VerveApplication.getInstance().getString(R.string.chartbeat_producer);
    }

    public static String getSection() {
        return VerveApplication.getInstance().getString(R.string.chartbeat_section);
    }

    // ---- Weather icons ----

    /**
     * AccuWeather icon numbers: 1-5 sun, 6-11 clouds and fog, 12-18 rain and storms, 19-29 snow
     * and ice, 30-32 hot, cold, windy, 33-44 night.
     */
    public static Drawable getAccuWeatherSmallIcon(int icon, Context context) {
        return context.getResources().getDrawable(weatherIconRes(icon));
    }

    /** WSI icon codes come in the same groups as AccuWeather's. */
    public static Drawable getWsiWeatherIcon(int iconCode, Context context) {
        return context.getResources().getDrawable(weatherIconRes(iconCode));
    }

    /** WDT icon codes come in the same groups; -1 (unknown) shows clouds. */
    public static Drawable getDefaultWdtWeatherIcon(int iconCode, Context context) {
        return context.getResources().getDrawable(weatherIconRes(iconCode));
    }

    private static int weatherIconRes(int code) {
        if (code >= 1 && code <= 5 || code >= 30 && code <= 32) {
            return R.drawable.weather_sun;
        } else if (code >= 12 && code <= 18) {
            return R.drawable.weather_rain;
        } else if (code >= 19 && code <= 29) {
            return R.drawable.weather_snow;
        } else if (code >= 33 && code <= 44) {
            return R.drawable.weather_night;
        }
        return R.drawable.weather_cloud;
    }

    /**
     * The WDT forecast background: night when the location's time of day (UTC plus utcOffset
     * hours) is before sunrise or after sunset ("HH:mm" anywhere in the text), day otherwise.
     */
    public static int getWDTWeatherBG(int iconCode, String sunrise, String sunset, double utcOffset) {
        int rise = minuteOfDay(sunrise);
        int set = minuteOfDay(sunset);
        if (rise < 0 || set < 0) {
            return iconCode >= 33 && iconCode <= 44 ? R.drawable.weather_bg_night : R.drawable.weather_bg_day;
        }
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int now = (int) Math.floorMod(utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)
                + Math.round(utcOffset * 60), 24 * 60);
        return (now < rise || now >= set) ? R.drawable.weather_bg_night : R.drawable.weather_bg_day;
    }

    private static int minuteOfDay(String time) {
        Matcher m = time == null ? null : TIME_OF_DAY.matcher(time);
        return (m != null && m.find()) ? Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2)) : -1;
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /** The app's Google DFP ad unit (string dfp_account), or null when it has none. */
    public static String getDfpAccount() {
        String account = resources().getString(R.string.dfp_account);
        return TextUtils.isEmpty(account) ? null : account;
    }

    /** The app's Google ADX ad unit (string adx_account), or null when it has none. */
    public static String getAdxAccount() {
        String account = resources().getString(R.string.adx_account);
        return TextUtils.isEmpty(account) ? null : account;
    }

    /**
     * Whether QA preview keeps the network in the mediation chain of the ad unit ("banner",
     * "inter" or "tinter"): with QA preview on, a parameter named after the ad unit lists the
     * networks it keeps (e.g. banner=dfp,verve); otherwise every network is kept.
     */
    public static boolean isQAPreviewAdNetworkMediationChainEnabled(String adUnit, String adSize, String network) {
        String networks = SettingsManager.getInstance().getQAPreviewParameter(adUnit);
        return networks == null || Arrays.asList(networks.toLowerCase(Locale.US).split("\\s*,\\s*")).contains(network);
    }

    /** A view id that aapt's ids (0x7f...) never use. */
    public static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * Tells the user the video could not be played and offers to open it in another app.
     */
    public static void showDialogVideoFailedOptions(final String videoUrl, final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.video_failed_title)
                .setMessage(videoUrl)
                .setPositiveButton(R.string.video_failed_open_other, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(videoUrl), "video/*"));
                        } catch (ActivityNotFoundException e) {
                            showDialogOK(activity.getString(R.string.video_error), videoUrl, activity);
                        }
                    }
                })
                .setNegativeButton(R.string.video_failed_cancel, null)
                .show();
    }
    private static ProgressDialog progressDialog;

    /**
     * Shows a spinning progress dialog, closing the one shown before.
     */
    public static void showProgressDialog(String title, String message, Context context) {
        closeProgressDialog();
        progressDialog = ProgressDialog.show(context, title, message, true, false);
    }

    public static void closeProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * The message shown for a failed content request: no connection or an unreadable answer.
     */
    public static String getErrorString(VerveError error, Context context) {
        return context.getString(error != null && error.getKind() == VerveError.Kind.DATA ? R.string.error_server : R.string.error_network);
    }

    /**
     * Opens the video player on the stream or file; an address that is not a URL throws.
     */
    public static void playVideo(VideoPlayerParams params, Activity activity) throws IllegalArgumentException {
        if (!URLUtil.isValidUrl(params.getVideoUrl())) {
            throw new IllegalArgumentException("Not a video URL: " + params.getVideoUrl());
        }
        activity.startActivity(VideoPlayerActivity.createIntent(params, activity, null, null, null, 0, false));
    }
}
