/*
 * Exercises MainActivity as a user would: login, map centring and vehicle markers, the car and
 * parking tabs, the drawer's profile and rows, redirects for an open order, the message dot, the
 * scan's permission chain and QR decoding, and the service popup with the order of back presses.
 * Each test clicks views, pumps the main looper, and then reads the map's overlays, started
 * intents, toasts and dialogs through Robolectric shadows. The static helpers keep the steps
 * short. settle exists because the drawer moves only when computeScroll is called.
 */
package com.example.administrator.mochaebike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import backend.Backend;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import http.Urls;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The home screen's jobs, driven as a person would, against the back-end stand-in.
 */
public class HomeTest extends AppTest {
    /**
     * Shorthand for the grant result that tests pass to onRequestPermissionsResult.
     */
    static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    /**
     * Looks up the map from the bmapView view on every call, so it always belongs to the screen
     * passed in.
     */
    static BaiduMap map(MainActivity home) {
        return ((MapView) home.findViewById(R.id.bmapView)).getMap();
    }

    static long count(BaiduMap map, Class<?> type) {
        // Counts overlays by class, which tells vehicle markers apart from fence polygons on the
        // same map.
        return map.getOverlays().stream().filter(type::isInstance).count();
    }

    static void click(MainActivity home, int id) {
        // The idle runs whatever the click posted to the main thread, so the caller can assert
        // right after.
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the drawer's animation (Robolectric draws no frames) until it is open or closed. */
    static void settle(DrawerLayout drawer, boolean open) {
        // Each pass advances the drawer's scroll and lets 16 ms of looper time go by, about one
        // frame; 200 passes cap it at 3.2 s of simulated time before the assertion below fails.
        for (int i = 0; i < 200 && drawer.isDrawerOpen(Gravity.START) != open; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals(open, drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void launcherLogsInWithAPhoneNumber() throws Exception {
        // Starting from the package's launch intent checks that LoginActivity is the launcher
        // entry, since open's result must cast to it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = open(launch);
        // With the phone field empty, pressing login must give the prompt toast.
        login.findViewById(R.id.btn_login).performClick();
        waitForToast("请输入手机号");

        ((EditText) login.findViewById(R.id.et_phone)).setText("13900000009");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The login screen must finish itself after it starts the home screen.
        waitFor(login::isFinishing);
        assertEquals("13900000009", com.bean.UserBean.getUserBean().getTel());
        // This number has no name yet, and the username is stored as the four-letter string
        // "null", not as a null reference.
        assertEquals("null", com.bean.UserBean.getUserBean().getUsername());
    }

    @Test
    public void backEndDownGivesTheNetworkToast() throws Exception {
        // With the back end stopped the login request fails, which must lead to the network toast.
        backend.stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText(TEL);
        login.findViewById(R.id.btn_login).performClick();
        waitForToast("网络出现异常，请检查网络连接");
        // A new Backend is started so the @After step has a running instance to stop.
        backend = new Backend();
        backend.start();
    }

    @Test
    public void firstFixCentresTheMapAndShowsTheVehicles() throws Exception {
        MainActivity home = home(TEL);
        BaiduMap map = map(home);
        // Before any fix arrives the map stays at zoom 14.
        assertEquals(14f, map.getMapStatus().zoom, 0);
        locate(30.2748, 120.1556);
        // Markers appear only after the first fix, one for each vehicle the Backend holds.
        waitFor(() -> count(map, MarkerOptions.class) == backend.vehicles.size());
        MapStatus status = map.getMapStatus();
        // The first fix centres the map on the device at zoom 18.
        assertEquals(18f, status.zoom, 0);
        assertEquals(30.2748, status.target.latitude, 1e-9);
        assertEquals(120.1556, status.target.longitude, 1e-9);
        MarkerOptions first = (MarkerOptions) map.getOverlays().get(0);
        // The first marker sits at the first vehicle's position, 30.2745, not at the fix, 30.2748.
        assertEquals(30.2745, first.getPosition().latitude, 1e-9);

        // a later fix moves only the dot; the locate button recentres on it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        locate(30.2700, 120.1500);
        // The map target stays on the first fix; only the location dot, read through
        // getLocationData, follows the new one.
        assertEquals(30.2748, map.getMapStatus().target.latitude, 1e-9);
        assertEquals(30.2700, map.getLocationData().latitude, 1e-9);
        click(home, R.id.btn_location);
        // The locate button recentres on the latest fix and keeps zoom 18.
        assertEquals(30.2700, map.getMapStatus().target.latitude, 1e-9);
        assertEquals(18f, map.getMapStatus().zoom, 0);
    }

    @Test
    public void parkingTabDrawsTheFencesOnceFetchedAndCarTabRedrawsTheVehicles() throws Exception {
        MainActivity home = home(TEL);
        BaiduMap map = map(home);
        locate(30.2748, 120.1556);
        // These four markers are the vehicles drawn after the first fix.
        waitFor(() -> count(map, MarkerOptions.class) == 4);

        click(home, R.id.radio_parking);
        // The parking tab fetches the fences and adds one polygon.
        waitFor(() -> count(map, PolygonOptions.class) == 1);
        // Index 4, because the fence is added after the four vehicle markers, which stay on the
        // map.
        PolygonOptions fence = (PolygonOptions) map.getOverlays().get(4);
        assertEquals(30.2735, fence.getPoints().get(0).latitude, 1e-9);
        assertEquals(120.1540, fence.getPoints().get(0).longitude, 1e-9);
        // Switching to parking zooms out to 16.
        assertEquals(16f, map.getMapStatus().zoom, 0);

        click(home, R.id.radio_car);
        // Back on the car tab the fence is gone and only the four vehicle markers are drawn again.
        waitFor(() -> map.getOverlays().size() == 4);
        assertEquals(0, count(map, PolygonOptions.class));

        // the fences come from the cache now
        backend.stop();
        click(home, R.id.radio_parking);
        assertEquals(1, count(map, PolygonOptions.class));
        // A new Backend is started so the @After step has a running instance to stop.
        backend = new Backend();
        backend.start();
    }

    @Test
    public void drawerShowsTheProfileTotalsAndAuthState() throws Exception {
        MainActivity verified = home(TEL);
        // A finished order for user 1 with paytype "1" supplies the totals the drawer shows.
        Backend.Order done = new Backend.Order();
        done.uid = "1";
        done.paytype = "1";
        done.minutes = 12;
        done.trip = 1.5;
        done.price = 1;
        backend.orders.add(done);
        // A second MainActivity is opened so that its start-up fetch sees the new order; the first
        // screen was built before the order existed.
        MainActivity again = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The label is filled asynchronously. Minutes show as a whole number, while distance and
        // money get two decimals: 1.5 shows as "1.50" and 1 as "1.00".
        waitFor(() -> text(again, R.id.tv_time).equals("12"));
        assertEquals("1.50", text(again, R.id.tv_kilometre));
        assertEquals("1.00", text(again, R.id.tv_mooney));
        assertEquals("小明", text(again, R.id.tv_name));
        // getCreatedFromResId tells which drawable the sex icon was set from.
        assertEquals(R.drawable.iv_man, shadowOf(((ImageView) again.findViewById(R.id.iv_sex)).getDrawable()).getCreatedFromResId());
        // The first screen still shows the verified state it loaded for the same user.
        assertEquals("已认证", text(verified, R.id.tv_auth));

        // no name yet: the phone number; sex "2"; refused verification
        MainActivity refused = home("13800000001");
        // The auth label arrives asynchronously, so the test waits on it before reading the other
        // fields.
        waitFor(() -> text(refused, R.id.tv_auth).equals("未认证"));
        assertEquals("13800000001", text(refused, R.id.tv_name));
        assertEquals(R.drawable.iv_woman, shadowOf(((ImageView) refused.findViewById(R.id.iv_sex)).getDrawable()).getCreatedFromResId());
        // authType is static, so it is shared by every MainActivity instance; it holds 2 for the
        // refused state.
        assertEquals(2, MainActivity.authType);
    }

    @Test
    public void openOrderAtStartOpensTheRideOrThePayScreenAndSoDoesTheScanButton() throws Exception {
        // An order with paytype "0" is still being ridden, so the home screen must go straight to
        // the ride.
        openOrder("0");
        MainActivity home = home(TEL);
        Intent ride = nextActivity();
        assertEquals(UseCarActivity.class.getName(), ride.getComponent().getClassName());
        // While that order is open, the scan button also leads to the ride instead of the scanner.
        click(home, R.id.btn_code);
        assertEquals(UseCarActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The button must stay clickable after it redirects.
        assertTrue(home.findViewById(R.id.btn_code).isClickable());

        // With paytype "2", the value that ending a ride sets, a new home screen sends the user to
        // PayActivity instead.
        backend.orders.get(0).paytype = "2";
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(PayActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        MainActivity home = home(TEL);
        // rows and screens are parallel arrays: each row id must start the class at the same
        // index.
        int[] rows = {R.id.nav_trip, R.id.nav_money, R.id.nav_exchange, R.id.nav_friend, R.id.nav_message, R.id.btn_edit};
        Class<?>[] screens = {TripActivity.class, MoneyActivity.class, ExchangeActivity.class, ShareActivity.class,
                MessageCenterActivity.class, UserInfoActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(home, rows[i]);
            assertEquals(screens[i].getName(), nextActivity().getComponent().getClassName());
        }
        // The guide row starts WebActivity with the page address and title passed as extras.
        click(home, R.id.nav_use);
        Intent guide = nextActivity();
        assertEquals(Urls.userGuide, guide.getStringExtra("url"));
        assertEquals("用户指南", guide.getStringExtra("title"));
        // Opening that intent checks that WebActivity loads the url extra and shows the title
        // extra as its title.
        WebActivity page = open(guide);
        assertEquals(Urls.userGuide, shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("用户指南", text(page, R.id.tv_title));
        click(home, R.id.nav_about);
        assertEquals(Urls.aboutUs, nextActivity().getStringExtra("url"));

        // both title buttons open the drawer
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Closing without animation first means each title button's open is checked on its own.
        for (int button : new int[]{R.id.btn_top_left, R.id.btn_top_right}) {
            drawer.closeDrawer(Gravity.START, false);
            click(home, button);
            // settle runs the opening animation to its end; the assertion inside it fails if the
            // drawer never opens.
            settle(drawer, true);
        }

        // Exit must return to the login screen and finish the home screen.
        click(home, R.id.nav_exit);
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void editedProfileShowsOnReturn() throws Exception {
        // The home screen is rebuilt from the login intent under a controller, so its pause, stop
        // and restart can be driven by hand.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, home(TEL).getIntent()).setup();
        UserInfoActivity edit = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // Home is paused and stopped, as when the edit screen covers it.
        controller.pause().stop();
        ((EditText) edit.findViewById(R.id.et_name)).setText("小红");
        edit.findViewById(R.id.rb_woman).performClick();
        // Saving must finish the edit screen.
        edit.findViewById(R.id.btn_save).performClick();
        assertTrue(edit.isFinishing());
        // The restart-to-resume path must refresh the name and the sex icon from the saved
        // profile.
        controller.restart().start().resume();
        assertEquals("小红", text(controller.get(), R.id.tv_name));
        assertEquals(R.drawable.iv_woman, shadowOf(((ImageView) controller.get().findViewById(R.id.iv_sex)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void newMessageDotShowsOnBroadcastAndStaysHiddenOnceRead() throws Exception {
        MainActivity home = home(TEL);
        // A user who has not opened the messages sees the dot.
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_new_message).getVisibility());
        click(home, R.id.nav_message);
        // Opening the message centre hides the dot at once.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.iv_new_message).getVisibility());

        MainActivity next = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // A new home screen keeps the dot hidden, so the read state outlives the activity.
        assertEquals(View.INVISIBLE, next.findViewById(R.id.iv_new_message).getVisibility());
        // The com.new.message broadcast must show the dot again on a screen that is already
        // running.
        next.sendBroadcast(new Intent("com.new.message"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, next.findViewById(R.id.iv_new_message).getVisibility());

        // log out clears the preferences: the dot shows again
        click(next, R.id.nav_exit);
        assertEquals(View.VISIBLE, open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class))
                .findViewById(R.id.iv_new_message).getVisibility());
    }

    /** An NV21 frame of the default preview size (640x480) holding a QR code of the text. */
    static byte[] qrFrame(String text) throws Exception {
        // A 400x400 matrix, copied pixel for pixel into the frame.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // An NV21 frame is a full-size luma plane followed by a half-size chroma plane: 307200
        // luma bytes plus 153600 chroma bytes make 460800.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Filling with 255 gives a white background in the luma plane.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // The offsets centre the code: (640 - 400) / 2 = 120 columns and (480 - 400) / 2 =
                // 40 rows. Dark modules get luma 0.
                frame[(y + 40) * 640 + x + 120] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    @Test
    public void scanAsksForCameraThenStorageThenDecodesTheCode() throws Exception {
        MainActivity home = home(TEL);
        // Without camera permission the scan button shows the toast and asks for CAMERA alone.
        click(home, R.id.btn_code);
        assertEquals("请打开此应用的摄像头权限！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests itself, so the test grants CAMERA on the
        // shadow application and then reports the result under code 122.
        home.onRequestPermissionsResult(122, new String[]{Manifest.permission.CAMERA}, new int[]{GRANTED});
        // Granting the camera must lead to a second request, code 123, for storage.
        assertEquals(123, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{GRANTED});
        // The scanner starts only after both grants.
        Intent scan = nextActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        CaptureActivity capture = open(scan);
        // The camera is read from CaptureActivity's private camera field so the test can fire its
        // preview callback.
        java.lang.reflect.Field opened = CaptureActivity.class.getDeclaredField("camera");
        opened.setAccessible(true);
        Camera camera = (Camera) opened.get(capture);
        // A blank frame decodes to nothing, so the capture screen must keep running.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertFalse(capture.isFinishing());
        // A frame holding the code must pass the decoded text to the ride screen as qr_scan_result
        // and finish capture.
        shadowOf(camera).invokePreviewCallback(qrFrame("https://ebike.example/scan?vehicleId=10001"));
        Intent ride = nextActivity();
        assertEquals(UseCarActivity.class.getName(), ride.getComponent().getClassName());
        assertEquals("https://ebike.example/scan?vehicleId=10001", ride.getStringExtra("qr_scan_result"));
        assertTrue(capture.isFinishing());

        // now that both are granted the button goes straight to the scan; a refusal gets its toast
        click(home, R.id.btn_code);
        assertEquals(CaptureActivity.class.getName(), nextActivity().getComponent().getClassName());
        // Code 111 with a denial must reach the refusal branch and show its toast.
        home.onRequestPermissionsResult(111, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("授权失败！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void servicePopupReportsFaultsCallsAndHelps() throws Exception {
        MainActivity home = home(TEL);
        click(home, R.id.btn_service_phone);
        // The popup is the latest window recorded by the shadow application.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The fault row must open the repair screen.
        popup.getContentView().findViewById(R.id.btn_fault).performClick();
        assertEquals(RepairVehicleActivity.class.getName(), nextActivity().getComponent().getClassName());

        popup.getContentView().findViewById(R.id.btn_phone).performClick();
        // The phone row opens a dialog, and the dialog's custom view holds the call button.
        View dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        dialog.findViewById(R.id.btn_call_phone).performClick();
        // Calling first asks for CALL_PHONE under code 111.
        assertEquals(111, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // After the grant the call goes out as ACTION_CALL to the service number.
        home.onRequestPermissionsResult(111, new String[]{Manifest.permission.CALL_PHONE}, new int[]{GRANTED});
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());

        // The help button must open a page with the Usehelp address as its url extra.
        click(home, R.id.btn_user_help);
        assertEquals(Urls.Usehelp, nextActivity().getStringExtra("url"));

        // back: the drawer first, then the popup, then the screen
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        // The first back press only closes the drawer; settle runs the closing animation.
        home.onBackPressed();
        settle(drawer, false);
        assertTrue(popup.isShowing());
        // The second back press dismisses the popup and keeps the screen.
        home.onBackPressed();
        assertFalse(popup.isShowing());
        assertFalse(home.isFinishing());
        // Only the third back press finishes the screen.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
