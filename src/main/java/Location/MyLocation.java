/*
 * Requests GPS fixes from the system location manager on the main looper. For each fix it stores
 * latitude and longitude in two static fields, then passes a MyLocationData to the one registered
 * MyLocationInfo. A screen calls startListener to begin, pauseListener to stop updates but keep
 * its receiver, and stopLocation to also drop the receiver. Other classes read the static
 * coordinates, which keep the last fix after updates stop and stay 0.0 until the first fix.
 */
package Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.mapapi.map.MyLocationData;
import com.example.administrator.mochaebike.App;

/**
 * 定位: listens to Android's GPS fixes and hands each to the screen's MyLocationInfo; the last fix
 * stays in mCurrentLat / mCurrentLon for the ride reports.
 */
public class MyLocation implements LocationListener {
    /**
     * Written by onLocationChanged here; 0.0 means no fix has arrived yet, not a real position.
     */
    public static double mCurrentLat = 0.0;
    public static double mCurrentLon = 0.0;
    private static MyLocation myLocation;
    private MyLocationInfo myLocationInfo;

    public interface MyLocationInfo {
        void getLocation(MyLocationData location);
    }

    /**
     * Lazy single instance; the same object is passed to removeUpdates, so pause and stop cancel
     * exactly what startListener requested.
     */
    public static MyLocation getMyLocation() {
        if (myLocation == null) {
            myLocation = new MyLocation();
        }
        return myLocation;
    }

    private LocationManager getManager() {
        return (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void startListener(MyLocationInfo info) {
        myLocationInfo = info;
        try {
            // Asks for at most one fix every 2000 ms with no minimum distance, delivered on the
            // main thread, so the receiver may touch views directly.
            getManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            // 没有定位权限: no fixes until it is granted and the screen resumes
            e.printStackTrace();
        }
    }

    public void pauseListener() {
        getManager().removeUpdates(this);
    }

    public void stopLocation() {
        pauseListener();
        myLocationInfo = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        mCurrentLat = location.getLatitude();
        mCurrentLon = location.getLongitude();
        if (myLocationInfo != null) {
            myLocationInfo.getLocation(new MyLocationData.Builder()
                    .latitude(mCurrentLat).longitude(mCurrentLon).build());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
