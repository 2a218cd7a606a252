// Stand-in for WDT's com.wdtinc.android.googlemapslib (not served by any registry): a plain
// manager that hands out radar overlays for the map it was given. It renders no tiles.
package com.wdtinc.android.googlemapslib;

import com.google.android.gms.maps.MapView;

public class WDTSwarmManager {

    private static WDTSwarmManager instance;

    private MapView mapView;
    private WDTSwarmOverlayListener listener;
    private String apiKey;

    public static synchronized WDTSwarmManager getInstance() {
        if (instance == null) {
            instance = new WDTSwarmManager();
        }
        return instance;
    }

    public void setMapView(MapView mapView, WDTSwarmOverlayListener listener) {
        if (mapView == null) {
            throw new NullPointerException("No map view");
        }
        this.mapView = mapView;
        this.listener = listener;
    }

    public void setAuthentication(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * @return an overlay of the group over the base layer, or null without a map view or a key
     */
    public WDTSwarmOverlay overlayForGroup(String overlayGroup, String baseLayer) {
        if (mapView == null) {
            throw new IllegalStateException("setMapView first");
        }
        if (apiKey == null || apiKey.isEmpty()) {
            return null;
        }
        return new WDTSwarmOverlay(listener);
    }
}
