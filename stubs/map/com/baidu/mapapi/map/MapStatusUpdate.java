// Stand-in for the map SDK's MapStatusUpdate: a change of status that BaiduMap applies.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
