package com.garrotor.advert;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A fullscreen interstitial ad. Its AdView, in interstitial mode, loads the ad as soon as it
 * arrives; show() then puts it full screen over the activity until the user goes back or the ad
 * closes itself.
 */
public class InterstitialAd {

    private final Activity activity;
    private final AdView view;
    private Dialog dialog;

    public InterstitialAd(Activity activity, VerveAdApi api) {
        this.activity = activity;
        view = new AdView(activity, api);
        view.isInterstitialAdView = true;
        view.fullscreenAdSize = Utils.isTablet(activity) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;
        // The creative's own close (mraid.close) closes the ad as back does.
        view.setMraidListener(new MRAIDListener() {
            @Override
            public void onStateChange(MRAIDState state) {
            }

            @Override
            public void onClose(MRAIDState state) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
        view.setAdListener(listener);
    }

    public void setCustomQuery(String customQuery) {
        view.setCustomQuery(customQuery);
    }

    public void requestAd(AdRequest adRequest) {
        requestAd(adRequest, false, false);
    }

    /**
     * Reached by reflection for the feedback button and admin mode (InvokeHelper), as the
     * AdView's own three-argument request is.
     */
    private void requestAd(AdRequest adRequest, boolean showFeedbackButton, boolean isAdmin) {
        try {
            Method method = AdView.class.getDeclaredMethod("requestAd", AdRequest.class, boolean.class, boolean.class);
            method.setAccessible(true);
            method.invoke(view, adRequest, showFeedbackButton, isAdmin);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            Logger.logDebug("InterstitialAd:requestAd - Cannot invoke the method with reflection");
        }
    }

    /**
     * Shows the loaded ad full screen; back closes it.
     */
    public void show() {
        if (dialog != null || activity.isFinishing()) {
            return;
        }
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                ((ViewGroup) view.getParent()).removeView(view);
                dialog = null;
            }
        });
        dialog.show();
    }

    public void destroy() {
        view.setAdListener(null);
        view.cancelAdRequest();
        if (dialog != null) {
            dialog.dismiss();
        }
        view.destroyAd();
    }
}
