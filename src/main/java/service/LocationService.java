/*
 * Forwards every extra of its start intent, such as vehicleNo and orderid, to MQTTService in a new
 * start intent, then stops itself at once; START_NOT_STICKY keeps the system from restarting it
 * after the process dies.
 */
package service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 恢复上传坐标: when a ride could not end, hands its vehicleNo and orderid on to MQTTService.
 */
public class LocationService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent report = new Intent(this, MQTTService.class);
        report.putExtras(intent);
        startService(report);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
