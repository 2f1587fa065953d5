/*
 * Decides whether the camera can be used: it checks the runtime permission through the application
 * context, then actually opens and releases the default camera.
 */
package utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.content.ContextCompat;

import com.example.administrator.mochaebike.App;

public class CommonUtil {
    /**
     * 摄像头是否可用: the camera permission is granted and the camera opens.
     */
    public static boolean isCameraCanUse() {
        if (ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            // Camera.open throws a RuntimeException when the device is busy or missing; releasing
            // at once leaves the camera free for later users.
            Camera.open().release();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
