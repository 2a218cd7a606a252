/*
 * Tracks whether the app is in the background and issues a fresh random session id each time the
 * app moves from background to foreground. At that moment it also passes the current location to a
 * registered listener. It starts in the background with an initial id, so the first foreground
 * report replaces that id. setConfiguration stores a configuration with the endpoint last given to
 * setDiagnosticConfigEndpoint, so the endpoint must be set first.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.os.Binder;

import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.configuration.ConfigurationRequest;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.location.LocationListener;
import com.garrotor.advert.location.LocationProxy;

import java.util.UUID;

/**
 * The support service's local binder, through which VerveAdSDK reports the app's foreground and
 * background. Each return to the foreground starts a new session id. The setters below are
 * called by reflection and must stay declared here.
 */
public class AppStateBinder extends Binder {
    private final Context context;
    private boolean inBackground = true;
    private String sessionId = newSessionId();
    private String partnerKeyword;
    private String diagnosticEndpoint;
    private LocationListener locationListener;

    AppStateBinder(Context context) {
        // Keeps the application context rather than the caller's context.
        this.context = context.getApplicationContext();
    }

    private static String newSessionId() {
        return UUID.randomUUID().toString();
    }

    public void setAppInBackground(boolean background) {
        // Only the change from background to foreground counts, and repeated foreground reports
        // keep the id. The sequence true, false, false yields one new id.
        if (inBackground && !background) {
            sessionId = newSessionId();
            if (locationListener != null) {
                Location location = LocationProxy.getLocation(context);
                if (location != null) {
                    locationListener.onLocationChanged(location);
                }
            }
        }
        inBackground = background;
    }

    public String getSessionId() {
        return sessionId;
    }

    private void setPartnerKeyword(String keyword) {
        partnerKeyword = keyword;
        Logger.logDebug("Support service partner keyword: " + partnerKeyword);
    }

    private void setConfiguration(Configuration configuration) {
        if (configuration != null) {
            new ConfigurationRequest(diagnosticEndpoint).storeConfiguration(context, configuration);
        }
    }

    private void setDiagnosticConfigEndpoint(String endpoint) {
        diagnosticEndpoint = endpoint;
    }

    private void setLocationListener(LocationListener listener) {
        locationListener = listener;
    }
}
