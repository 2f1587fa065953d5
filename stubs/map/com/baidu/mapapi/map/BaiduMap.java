// Stand-in for the map SDK's BaiduMap: it draws nothing; it keeps the status, the location and the
// overlays that it is given, where a test can read them. Callers may use it from any thread.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private MapStatus status = new MapStatus(null, Float.NaN);
    private boolean myLocationEnabled;
    private MyLocationData locationData;
    private final List<OverlayOptions> overlays = new ArrayList<>();

    public synchronized void setMapStatus(MapStatusUpdate update) {
        // What the update leaves unset (no target, no zoom) keeps its current value.
        MapStatus to = update.status;
        status = new MapStatus(to.target != null ? to.target : status.target,
                Float.isNaN(to.zoom) ? status.zoom : to.zoom);
    }

    /**
     * This applies the update at once, unlike the SDK, which animates the change.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public synchronized MapStatus getMapStatus() {
        return status;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    /**
     * This returns nothing, unlike the SDK, which returns the added Overlay.
     */
    public synchronized void addOverlay(OverlayOptions options) {
        overlays.add(options);
    }

    public synchronized List<OverlayOptions> getOverlays() {
        return new ArrayList<>(overlays);
    }

    public synchronized void clear() {
        overlays.clear();
    }
}
