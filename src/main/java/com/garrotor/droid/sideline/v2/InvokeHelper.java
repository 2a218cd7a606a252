/*
 * Calls non-public methods of the ad SDK and its attribution and Gimbal settings classes through
 * reflection, making each method accessible before invoking it. The ad-request wrappers look up
 * requestAd(AdRequest, boolean, boolean) and let every reflection or invocation exception
 * propagate to the caller. The settings and listener wrappers instead create a settings object or
 * fetch the SDK singleton, then log and swallow any exception, so a missing or renamed method
 * makes the call do nothing. getDeclaredMethod finds only methods declared on the exact class it
 * is asked about, so the receiver's runtime class must declare the method.
 */
package com.garrotor.droid.sideline.v2;

import android.content.Context;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdView;
import com.garrotor.advert.AppBackgroundListener;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.SplashAd;
import com.garrotor.advert.SplashAdView;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.adattribution.AdvAttributionSettings;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.gimbal.GimbalSettings;
import com.garrotor.droid.sideline.common.Logger;

import java.lang.reflect.Method;

/**
 * Wrapper for method calls related to AdSdk and AdvertisingAttribution
 * as the standard methods are internal.
 */
public class InvokeHelper {

    public static void requestAd(AdView adview, AdRequest adRequest, boolean feedbackOptionVisible, boolean adminMode) throws Exception {
        // Looked up on the runtime class itself; a subclass that does not redeclare requestAd
        // throws NoSuchMethodException here.
        Method method = adview.getClass().getDeclaredMethod("requestAd", new Class[]{AdRequest.class, boolean.class, boolean.class});
        method.setAccessible(true);
        // Exceptions thrown inside requestAd arrive wrapped in InvocationTargetException and
        // propagate, as does everything else from this method.
        method.invoke(adview, new Object[]{adRequest, feedbackOptionVisible, adminMode});

    }

    public static void requestAd(InterstitialAd interstitialAd, AdRequest adRequest, boolean feedbackOptionVisible, boolean adminMode) throws Exception {
        Method method = interstitialAd.getClass().getDeclaredMethod("requestAd", new Class[]{AdRequest.class, boolean.class, boolean.class});
        method.setAccessible(true);
        method.invoke(interstitialAd, new Object[]{adRequest, feedbackOptionVisible, adminMode});
    }

    public static void requestSplashAd(Object splashAd, AdRequest adRequest, boolean feedbackOptionVisible, boolean adminMode) throws Exception {
        boolean isSplashAdView = splashAd instanceof SplashAdView;
        boolean isSplashWrapper = splashAd instanceof SplashAd;

        // Anything that is neither a SplashAdView nor a SplashAd is refused before any reflection.
        if(!isSplashAdView && !isSplashWrapper)
            throw new IllegalArgumentException("No Splash Ad input!");

        // For a SplashAdView the search starts one class up; for a SplashAd it starts at the
        // object's own class.
        Class<?> clazz = isSplashAdView ? splashAd.getClass().getSuperclass() : splashAd.getClass();
        Method method = getSplashAdMethod(clazz, "requestAd");
        method.setAccessible(true);
        method.invoke(splashAd, new Object[]{adRequest, feedbackOptionVisible, adminMode});
    }

    /**
     * Walks up the class chain until some class declares the method. Example: for C extends B,
     * with requestAd declared only in B, C misses and the recursion returns B's method. If no
     * class up to Object declares it, a NoSuchMethodException with no message is thrown.
     */
    private static Method getSplashAdMethod(Class<?> clazz, String methodName) throws NoSuchMethodException {
        Method result;

        try{
            result = clazz.getDeclaredMethod(methodName, new Class[]{AdRequest.class, boolean.class, boolean.class});
        }catch(NoSuchMethodException ex){
            if(clazz == Object.class)
                throw new NoSuchMethodException();

            result = getSplashAdMethod(clazz.getSuperclass(), methodName);
        }

       return result;
    }

    public static void setGeofenceEnabled(Context context, boolean enabled){
        try {
            // A new settings object is created on every call, and the method is invoked on that
            // object.
            AdvAttributionSettings service = new AdvAttributionSettings();
            Method method = service.getClass().getDeclaredMethod("setGeofenceEnabled", Context.class, boolean.class);
            method.setAccessible(true);
            method.invoke(service, context, enabled);

        } catch (Exception ex) {
            // Only the exception message is logged; the caller is not told that the call failed.
            Logger.logDebug("setGeofenceEnabled, error: "+ex.getMessage());
        }
    }

    public static void setIBeaconEnabled(Context context, boolean enabled){
        try {
            AdvAttributionSettings service = new AdvAttributionSettings();
            Method method = service.getClass().getDeclaredMethod("setIBeaconEnabled", Context.class, boolean.class);
            method.setAccessible(true);
            method.invoke(service, context, enabled);

        } catch (Exception ex) {
            Logger.logDebug("setIBeaconEnabled, error: "+ex.getMessage());
        }
    }

    public static void setDiagnosticMode(Context context, boolean enabled){
        try {
            AdvAttributionSettings service = new AdvAttributionSettings();
            Method method = service.getClass().getDeclaredMethod("setDiagnosticMode", Context.class, boolean.class);
            method.setAccessible(true);
            method.invoke(service, context, enabled);

        } catch (Exception ex) {
            Logger.logDebug("setDiagnosticMode, error: "+ex.getMessage());
        }
    }

    public static void setGimbalEnabled(Context context, boolean enabled) {
        try {
            // Same pattern as the attribution setters, applied to the Gimbal settings class.
            GimbalSettings service = new GimbalSettings();
            Method method = service.getClass().getDeclaredMethod("setGimbalEnabled", Context.class, boolean.class);
            method.setAccessible(true);
            method.invoke(service, context, enabled);

        } catch (Exception ex) {
            Logger.logDebug("setGimbalEnabled, error: " + ex.getMessage());
        }
    }

    public static void setGimbalAPIKey(Context context, String gimbalApiKey) {
        try {
            GimbalSettings service = new GimbalSettings();
            Method method = service.getClass().getDeclaredMethod("setGimbalAPIKey", Context.class, String.class);
            method.setAccessible(true);
            method.invoke(service, context, gimbalApiKey);

        } catch (Exception ex) {
            Logger.logDebug("setGimbalAPIKey, error: " + ex.getMessage());
        }
    }

    public static void setGimbalGoogleProjectApiNumber(Context context, String projectNumber) {
        try {
            GimbalSettings service = new GimbalSettings();
            Method method = service.getClass().getDeclaredMethod("setGimbalGoogleProjectApiNumber", Context.class, String.class);
            method.setAccessible(true);
            method.invoke(service, context, projectNumber);

        } catch (Exception ex) {
            Logger.logDebug("setGimbalGoogleProjectApiNumber, error: " + ex.getMessage());
        }
    }

    public static void notifySupportService(Context context, String regionExitId) {
        try {
            // The region exit id is passed through unchanged, together with the context.
            SupportServiceUtils service = new SupportServiceUtils();
            Method method = service.getClass().getDeclaredMethod("notifySupportService", Context.class, String.class);
            method.setAccessible(true);
            method.invoke(service, context, regionExitId);

        } catch (Exception ex) {
            Logger.logDebug("notifySupportService, error: " + ex.getMessage());
        }
    }

    public static void setPartnerKeyword(final String partnerKeyword) {
        try {
            VerveAdSDK adSDK = VerveAdSDK.instance();
            // When instance() returns null, the call is skipped without any log entry.
            if (adSDK != null) {
                Method method = adSDK.getClass().getDeclaredMethod("setPartnerKeyword", String.class);
                method.setAccessible(true);
                method.invoke(adSDK, partnerKeyword);
            }
        } catch (Exception ex) {
            Logger.logDebug("notifySupportService, error: " + ex.getMessage());
        }
    }

    public static void setDiagnosticsConfigEndpoint(final String endpoint) {
        try {
            VerveAdSDK adSDK = VerveAdSDK.instance();
            if (adSDK != null) {
                // The SDK method looked up here is named setDiagnosticConfigEndpoint, without the
                // s in this wrapper's name.
                Method method = adSDK.getClass().getDeclaredMethod("setDiagnosticConfigEndpoint", String.class);
                method.setAccessible(true);
                method.invoke(adSDK, endpoint);
            }
        } catch (Exception ex) {
            Logger.logDebug("setDiagnosticsConfigEndpoint, error: " + ex.getMessage());
        }
    }

    /**
     * delayMillis is passed through unchanged; the one-argument overload below passes 0.
     */
    public static void addBackgroundStateListener(AppBackgroundListener listener, int delayMillis) {
        try {
            VerveAdSDK adSDK = VerveAdSDK.instance();
            if (adSDK != null) {
                // The parameter type must be the primitive int.class; invoke boxes delayMillis to
                // match it.
                Method method = adSDK.getClass().getDeclaredMethod("addBackgroundStateListener", AppBackgroundListener.class, int.class);
                method.setAccessible(true);
                method.invoke(adSDK, listener, delayMillis);
            }
        } catch (Exception ex) {
            Logger.logDebug("addBackgroundStateListener, error: " + ex.getMessage());
        }
    }

    public static void addBackgroundStateListener(AppBackgroundListener listener) {
        addBackgroundStateListener(listener, 0);
    }

    public static void removeBackgroundStateListener(AppBackgroundListener listener) {
        try {
            VerveAdSDK adSDK = VerveAdSDK.instance();
            if (adSDK != null) {
                // Must be looked up with exactly the AppBackgroundListener parameter type that the
                // SDK declares.
                Method method = adSDK.getClass().getDeclaredMethod("removeBackgroundStateListener", AppBackgroundListener.class);
                method.setAccessible(true);
                method.invoke(adSDK, listener);
            }
        } catch (Exception ex) {
            Logger.logDebug("removeBackgroundStateListener, error: " + ex.getMessage());
       }
    }
}
