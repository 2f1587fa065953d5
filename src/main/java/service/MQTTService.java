/*
 * Keeps one reporter thread per service instance. The thread connects to the broker, subscribes to
 * the reply topic for the user's id, and publishes the rider's position every five seconds until
 * interrupted. Later start commands only replace vehicleNo and orderid, which the next message
 * picks up. Replies go to the static callback set by setCallBack, and publish sends extra messages
 * over the connection the loop stored in client. onDestroy clears the callback and interrupts the
 * thread, whose finally block disconnects and closes the connection.
 */
package service;

import Location.MyLocation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.bean.UserBean;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * 上传坐标: while it runs, publishes "uid#vehicleNo#orderid#lat#lon#" every few seconds and hands each
 * reply of the back end to the callback set by setCallBack.
 */
public class MQTTService extends Service {
    // The broker: a setting pointing at this machine.
    public static final String HOST = "tcp://127.0.0.1:1883";
    public static final String TOPIC = "ebike/location";
    public static final String REPLY_TOPIC = "ebike/location/reply/";
    private static final long PERIOD = 5000;
    /**
     * Set only after connect and subscribe succeed; until then publish finds it null and only logs
     * the failure.
     */
    private static MqttClient client;
    private static onCallBack callBack;
    /**
     * Volatile because onStartCommand writes them on the main thread while the reporter thread
     * reads them for each message.
     */
    private volatile String vehicleNo, orderid;
    private Thread reporter;

    public interface onCallBack {
        void onBack(String message);
    }

    public static void setCallBack(onCallBack back) {
        callBack = back;
    }

    // 发布一条消息 (not on the caller's thread)
    public static void publish(final String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.publish(TOPIC, message.getBytes("UTF-8"), 0, false);
                } catch (Exception e) {
                    Log.e("MQTTService", "publish: " + e);
                }
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        vehicleNo = intent.getStringExtra("vehicleNo");
        orderid = intent.getStringExtra("orderid");
        if (reporter == null) {
            reporter = new Thread(new Runnable() {
                @Override
                public void run() {
                    report();
                }
            });
            reporter.start();
        }
        // If the process is killed, the system restarts the service with the last intent, so
        // vehicleNo and orderid come back.
        return START_REDELIVER_INTENT;
    }

    private void report() {
        // Read once per connection, so the reply topic and every message keep this id even if the
        // user changes later.
        String uid = UserBean.getUserBean().getId();
        MqttClient mqtt = null;
        try {
            mqtt = new MqttClient(HOST, MqttClient.generateClientId(), new MemoryPersistence());
            mqtt.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    Log.e("MQTTService", "connection lost: " + cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    if (callBack != null) {
                        callBack.onBack(new String(message.getPayload()));
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            mqtt.connect();
            mqtt.subscribe(REPLY_TOPIC + uid);
            client = mqtt;
            while (true) {
                // For example, uid 7, vehicle A1 and order 9 at 30.5, 114.3 give
                // 7#A1#9#30.5#114.3#; before the first GPS fix, both coordinates read 0.0.
                String message = uid + "#" + vehicleNo + "#" + orderid + "#" + MyLocation.mCurrentLat + "#" + MyLocation.mCurrentLon + "#";
                // QoS 0 and not retained: a lost message is simply replaced by the next one.
                mqtt.publish(TOPIC, message.getBytes("UTF-8"), 0, false);
                // An interrupt from onDestroy throws InterruptedException here, which leaves the
                // loop through the catch below.
                Thread.sleep(PERIOD);
            }
        } catch (Exception e) {
            // stopped by onDestroy, or the broker could not be reached
            Log.e("MQTTService", "report: " + e);
        } finally {
            try {
                if (mqtt != null) {
                    if (mqtt.isConnected()) {
                        mqtt.disconnect();
                    }
                    mqtt.close();
                }
            } catch (MqttException e) {
                Log.e("MQTTService", "close: " + e);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The callback belongs to the ride that set it.
        callBack = null;
        // Null only when no start command has arrived yet.
        if (reporter != null) {
            reporter.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
