/*
 * Holds the camera from onResume to onPause and feeds each preview frame to a QR reader. The first
 * frame that decodes stops further callbacks, starts UseCarActivity with the decoded text, and
 * closes the scanner so that Back skips it.
 */
package com.google.zxing.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;

import com.example.administrator.mochaebike.BaseActivity;
import com.example.administrator.mochaebike.R;
import com.example.administrator.mochaebike.UseCarActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫码: decodes the camera's preview frames until one holds a QR code, then opens UseCarActivity
 * with it as "qr_scan_result".
 */
public class CaptureActivity extends BaseActivity implements Camera.PreviewCallback {
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        initView();
        setTitle("扫码用车");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opened here and released in onPause, so the camera is free while this screen is in the
        // background.
        camera = Camera.open();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        // The callback is cleared before stopPreview and release, so no frame is delivered for a
        // released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        super.onPause();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Wraps the whole frame, from its top-left corner at full preview size and unmirrored, as
        // the luminance source that the binarizer needs.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // Cleared first, so later frames are not decoded again and cannot start a second
            // UseCarActivity.
            camera.setPreviewCallback(null);
            Intent intent = new Intent(this, UseCarActivity.class);
            intent.putExtra("qr_scan_result", text);
            startActivity(intent);
            finish();
        } catch (ReaderException e) {
            // 此帧没有二维码: wait for the next one
        }
    }
}
