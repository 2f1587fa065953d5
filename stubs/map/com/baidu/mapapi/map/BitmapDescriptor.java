// Stand-in for the map SDK's BitmapDescriptor: the drawable resource of an icon.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * This does nothing here, while the SDK frees the icon's bitmap.
     */
    public void recycle() {
    }
}
