/*
 * Process-wide singleton, set up once from the Application and only in the app's main process.
 * Construction registers an activity lifecycle tracker and starts and binds a support service. The
 * tracker counts resumed activities; when the count drops to zero, a three-second timer marks the
 * app as background unless an activity resumes first. Each state change is pushed to the service
 * binder, and a foreground change also goes to the AppStateListener. Setters that reach the binder
 * call its methods by reflection; partner keyword and diagnostic endpoint are also stored so
 * onServiceConnected can replay them once the binder arrives.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;

import com.garrotor.advert.adattribution.AppStateBinder;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.location.LocationListener;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public final class VerveAdSDK {

    public interface InitializationListener {
        void onInitialized(VerveAdSDK sdk);
    }

    private static VerveAdSDK instance;
    private String partnerKeyword;
    private String diagnosticEndpoint;

    private VerveAdSDK(Application application, InitializationListener callback) {
        // Assigned before binding and before the callback, so instance() already works inside
        // onInitialized.
        instance = this;
        bindSupportService(application);
        if (callback != null) {
            callback.onInitialized(this);
        }
    }

    public static void initialize(Application application) {
        initialize(application, null);
    }

    public static void initialize(Application application, InitializationListener callback) {
        boolean appProcess = isAppProcess(application);
        // A repeat call or a call from another process only logs; its callback is never invoked.
        if (instance == null && appProcess) {
            new VerveAdSDK(application, callback);
        } else {
            Logger.logDebug("VerveAdSDK-initialize: not initialized at this time! isAppProcess: " + appProcess + ", instance: " + instance);
        }
    }

    public static VerveAdSDK instance() {
        if (instance == null) {
            // Thrown until an initialize call in the main process has succeeded.
            throw new IllegalStateException("VerveAdSDK is not initialized. Please initialize it properly!");
        }
        return instance;
    }

    private static boolean isAppProcess(Context context) {
        ActivityManager.RunningAppProcessInfo procInfo = findCurrentProcessInfo(context.getApplicationContext());
        String pkg = context.getPackageName();
        // Secondary processes run under names other than the package name, so they return false
        // here.
        return pkg.equals(procInfo.processName);
    }

    /**
     * If the current pid is not listed (or the system gives no list), a blank info with a null processName is returned, so
     * isAppProcess yields false.
     */
    private static ActivityManager.RunningAppProcessInfo findCurrentProcessInfo(Context context) {

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        // A null process list is treated as empty.
        for (ActivityManager.RunningAppProcessInfo info : list != null ? list : Collections.<ActivityManager.RunningAppProcessInfo>emptyList()) {
            if (info.pid == Process.myPid()) {
                return info;
            }
        }
        return new ActivityManager.RunningAppProcessInfo();
    }

    private void bindSupportService(Application application) {
        // make sure, there is an activity lifecycle tracker
        // make sure, there is a support service bound
        lifecycleTracker = new ActivityLifecycleTracker();
        application.registerActivityLifecycleCallbacks(lifecycleTracker);
        SupportServiceUtils.startSupportService(application);
        serviceConnection = new AppStateServiceConnection();
        Intent intent = new Intent(application, VerveSupportService.class);
        String name = application.getClass().getName();
        // When the application class has exactly this name, the intent carries "debugmode" instead
        // of the "VerveAdSDK" extra.
        if ("com.garrotor.advert.adattribution.TestGeofenceApplication".equals(name)) {
            intent.putExtra("debugmode", true);
        } else {
            intent.putExtra("VerveAdSDK", true);
        }
        // BIND_AUTO_CREATE creates the service if it is not already running; the binder arrives
        // later in onServiceConnected.
        application.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static String sdkVersion() {

        return "3.1.1";
    }

    private LocationPermissionDelegate locationPermissionDelegate;

    /**
     * @param locationPermissionDelegate    Allows customizing location permission handling for Android Marshmallow. If not set, ad library will request required permissions when needed.
     */
    public void setLocationPermissionDelegate(LocationPermissionDelegate locationPermissionDelegate) {
        this.locationPermissionDelegate = locationPermissionDelegate;
    }

    public boolean handleLocationPermission() {
        // True only on API 23 or later, and only when no delegate is set or the delegate allows
        // the library to ask.
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && ((locationPermissionDelegate == null) || locationPermissionDelegate.shouldAdLibraryRequestLocationPermission());
    }

    private StoragePermissionDelegate storagePermissionDelegate;

    public void setStoragePermissionDelegate(StoragePermissionDelegate storagePermissionDelegate) {
        this.storagePermissionDelegate = storagePermissionDelegate;
    }

    public boolean handleStoragePermission() {
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && ((storagePermissionDelegate == null) || storagePermissionDelegate.shouldAdLibraryRequestStoragePermission());
    }

    private AppStateServiceConnection serviceConnection;
    /**
     * Starts true, so the first resumed activity counts as a change to foreground.
     */
    private boolean inBackground = true;
    /**
     * True until the first foreground notify that reaches a listener, so that call passes true and
     * later calls pass false.
     */
    private boolean pendingStateNotify = true;
    private AppStateListener appStateListener;
    private AppBackgroundListenerRegistry backgroundListeners;
    private ActivityLifecycleTracker lifecycleTracker;

    private void updateBackgroundState(Activity activity, boolean isBackgroundState) {
        // Only real changes act; without a binder, the state reaches the service later because
        // onServiceConnected pushes inBackground.
        if (inBackground != isBackgroundState) {
            inBackground = isBackgroundState;
            AppStateBinder binder = serviceConnection.getAppStateBinder();
            if (binder != null) {
                binder.setAppInBackground(isBackgroundState);
            }
            notifyAppStateChanged(activity);
        }
    }

    private void notifyAppStateChanged(Activity activity) {
        // Only foreground changes notify; if no listener is set, pendingStateNotify stays true for
        // the first one that is.
        if (!inBackground && (appStateListener != null)) {
            appStateListener.onAppStateChanged(activity, pendingStateNotify);
            pendingStateNotify = false;
        }
    }

    public String getSessionId() {
        AppStateBinder binder = serviceConnection.getAppStateBinder();
        // "0" is returned while no binder is connected.
        return binder != null ? binder.getSessionId() : "0";
    }

    //---------------------------------------------------------------------------------------------
    // Functions to proxy com.garrotor.advert.adattribution.AppStateBinder APIs through the sdk
    //---------------------------------------------------------------------------------------------

    private AppStateBinder getBinder() {
        return serviceConnection != null ? serviceConnection.getAppStateBinder() : null;
    }

    private void setPartnerKeyword(String partnerKeyword) {
        // Stored even when unbound so onServiceConnected can replay it. getDeclaredMethod looks
        // only at the binder's own runtime class, not inherited ones, and any reflection failure
        // is only logged.
        this.partnerKeyword = partnerKeyword;
        AppStateBinder binder = serviceConnection.getAppStateBinder();
        if (binder != null) {
            try {
                Method m = binder.getClass()
                    .getDeclaredMethod("setPartnerKeyword", new Class[]{String.class});
                m.setAccessible(true);
                m.invoke(binder, partnerKeyword);
            } catch (Exception e) {
                Logger.logDebug("setPartnerKeyword: "+e.getMessage());
            }
        }
    }

    private void setConfiguration(Configuration configuration) {
        // Not stored, so a configuration set before the binder connects is not replayed.
        AppStateBinder binder = serviceConnection.getAppStateBinder();
        if (binder != null) {
            try {
                Method m = binder.getClass()
                    .getDeclaredMethod("setConfiguration", new Class[]{Configuration.class});
                m.setAccessible(true);
                m.invoke(binder, configuration);
            } catch (Exception e) {
                Logger.logDebug("setConfiguration: " + e.getMessage());
            }
        }
    }

    private void setDiagnosticConfigEndpoint(String endpoint) {
        // Stored for replay, and replayed only when non-empty.
        this.diagnosticEndpoint = endpoint;
        AppStateBinder binder = serviceConnection.getAppStateBinder();
        if (binder != null) {
            try {
                Method m = binder.getClass()
                    .getDeclaredMethod("setDiagnosticConfigEndpoint", new Class[]{String.class});
                m.setAccessible(true);
                m.invoke(binder, endpoint);
            } catch (Exception e) {
                Logger.logDebug("setDiagnosticConfigEndpoint: "+e.getMessage());
            }
        }
    }

    private void setAppStateListener(AppStateListener appStateListener) {
        this.appStateListener = appStateListener;
    }

    private void addBackgroundStateListener(AppBackgroundListener listener, int delayMillis) {
        if (backgroundListeners == null) {
            backgroundListeners = new AppBackgroundListenerRegistry();
        }
        // The registry is created on first use, and the new listener starts from the current
        // state, so it hears only of later changes.
        backgroundListeners.addListener(listener, delayMillis, inBackground);
    }

    private void removeBackgroundStateListener(AppBackgroundListener listener) {
        if (backgroundListeners != null) {
            backgroundListeners.removeListener(listener);
            // The registry is dropped once its last listener is removed and recreated by the next
            // add.
            if (backgroundListeners.getListenerCount() == 0) {
                backgroundListeners = null;
            }
        }
    }

    private void setLocationListener(LocationListener listener) {
        // Not stored, so it has no effect until a binder is connected.
        AppStateBinder binder = serviceConnection.getAppStateBinder();
        if (binder != null) {
            try {
                Method m = binder.getClass()
                    .getDeclaredMethod("setLocationListener", new Class[]{LocationListener.class});
                m.setAccessible(true);
                m.invoke(binder, listener);
            } catch (Exception e) {
                Logger.logDebug("setLocationListener: "+e.getMessage());
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Inner classes
    //---------------------------------------------------------------------------------------------

    private class AppStateServiceConnection implements ServiceConnection {

        private AppStateBinder binder;

        AppStateServiceConnection() {}

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logDebug("onServiceConnected");
            // Any other IBinder leaves binder null, and the binder calls in this class then have
            // no effect.
            if (service instanceof AppStateBinder) {
                binder = (AppStateBinder)service;
                // Pushes the current state and replays the stored values that were set before the
                // connection.
                binder.setAppInBackground(inBackground);
                setPartnerKeyword(partnerKeyword);
                if (!TextUtils.isEmpty(diagnosticEndpoint)) {
                    setDiagnosticConfigEndpoint(diagnosticEndpoint);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logDebug("onServiceDisconnected");
            binder = null;
        }

        public void clearBinder() {
            binder = null;
        }

        public AppStateBinder getAppStateBinder() {
            return binder;
        }
    }

    private class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

        private static final int BACKGROUND_DELAY_MS = 3 * 1000;

        /**
         * Resumes minus pauses; it changes even while a permission request is in progress so it
         * stays balanced.
         */
        int resumedActivityCount;

        private VerveHandler backgroundHandler = new VerveHandler() {
            @Override
            public void execute() {
                // Checked again when the timer fires, so an activity resumed during the delay
                // keeps the app in foreground.
                if (resumedActivityCount == 0) {
                    updateBackgroundState(null, true);
                }
            }
        };

        private void restartBackgroundTimer() {
            backgroundHandler.stopRepeat();
            backgroundHandler.single(BACKGROUND_DELAY_MS);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

            resumedActivityCount++;
            // While a permission request is in progress, a resume changes neither the state nor
            // the listeners.
            if (!permissionRequestInProgress) {
                backgroundHandler.stopRepeat();
                updateBackgroundState(activity, false);

                if (backgroundListeners != null) {
                    backgroundListeners.dispatchForeground(activity);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

            resumedActivityCount--;
            // Example: activity A pauses (count 1 to 0) and starts the timer; B resumes within 3
            // s, stops it, and no background is reported.
            if (!permissionRequestInProgress && (resumedActivityCount == 0)) {
                restartBackgroundTimer();

                if (backgroundListeners != null) {
                    backgroundListeners.dispatchBackground();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

            // A destroy with no resumed activity restarts the timer, so background is reported 3 s
            // after the destroy rather than after the earlier pause.
            if (resumedActivityCount == 0) {
                restartBackgroundTimer();

                if (backgroundListeners != null) {
                    backgroundListeners.dispatchBackground();
                }
            }
        }
    }

    /**
     * Checked by onActivityResumed and onActivityPaused, but not by onActivityDestroyed.
     */
    private boolean permissionRequestInProgress;

    private void setPermissionRequestInProgress(boolean isInProgress) {
        permissionRequestInProgress = isInProgress;
    }
}
