/*
 * Drives the ride flow in UseCarActivity, reached either from a scan or from a resumed open order.
 * It covers unlock checks, the battery dialog, the report service that sends positions, the ride
 * map, fault reports, ending inside or outside a fence, and the pay screen. scanned opens the ride
 * from a QR result, while ride and resumed create user 1's open order and reach the ride through
 * the home screen. Robolectric only records started services, so startReports takes the queued
 * MQTTService intent and runs it by hand, and stopReports destroys it after each test.
 */
package com.example.administrator.mochaebike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PolygonOptions;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import preference.CommonPreference;
import service.LocationService;
import service.MQTTService;

import view.RoundProgressBar;

/**
 * The ride's jobs, from the scan or an open order through UseCarActivity, against
 * the back-end stand-in (app server, lock server, MQTT).
 */
public class RideTest extends AppTest {

    /**
     * Builds the scan result the capture screen would hand over, with the vehicle id as a query
     * parameter.
     */
    static UseCarActivity scanned(String vehicleId) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), UseCarActivity.class)
                .putExtra("qr_scan_result", "https://ebike.example/scan?vehicleId=" + vehicleId));
    }

    private ServiceController<MQTTService> reports;

    @After
    public void stopReports() {
        if (reports != null) {
            reports.destroy();
        }
    }

    /** Waits for the report service that the ride starts and runs it as Android would. */
    Intent startReports() {
        // Robolectric only queues started services, so the test waits for the intent and then runs
        // it with buildService.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MQTTService.class.getName(), intent.getComponent().getClassName());
        // create followed by startCommand(flags 0, startId 1) is the lifecycle Android gives a
        // started service.
        reports = Robolectric.buildService(MQTTService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    /** Opens user 1's open order (started 65 s ago) through the home screen, with a fix at the position. */
    UseCarActivity ride(double lat, double lng) throws Exception {
        openOrder("0");
        // Vehicle 10004 gets status "3", the value an unlock sets, so it matches the open order.
        backend.vehicles.get("10004").status = "3";
        home(TEL);
        // The open order makes the home screen redirect to the ride, and that intent is opened.
        UseCarActivity ride = open(nextActivity());
        // The fix is sent after the ride screen is up, so that screen has a position before the
        // test acts.
        locate(lat, lng);
        return ride;
    }

    /** The same ride, with the report service that it starts running. */
    UseCarActivity resumed(double lat, double lng) throws Exception {
        UseCarActivity ride = ride(lat, lng);
        // the first report's reply, before the ride sets its own callback
        AtomicBoolean replied = new AtomicBoolean();
        // The callback only records that a reply came; it is registered before startReports so the
        // first reply is caught.
        MQTTService.setCallBack(message -> replied.set(true));
        Intent reports = startReports();
        waitFor(replied::get);
        // The ride passes the vehicle number, 86004 for vehicle 10004, and the order id to the
        // service as extras.
        assertEquals("86004", reports.getStringExtra("vehicleNo"));
        assertEquals("20261216000001", reports.getStringExtra("orderid"));
        return ride;
    }

    @Test
    public void scanUnlocksCreatesTheOrderAndReportsTheRide() throws Exception {
        // Only logs in; the scanned ride is opened directly, without going through home.
        login(TEL);
        UseCarActivity ride = scanned("10001");
        locate(30.2746, 120.1556);
        // Unlocking starts the report service with the id of the order it just created.
        Intent reports = startReports();
        Backend.Order order = backend.orders.get(0);
        assertEquals(order.orderid, reports.getStringExtra("orderid"));
        assertEquals("86001", reports.getStringExtra("vehicleNo"));
        // Unlocking moves vehicle 10001 to status "3".
        waitFor(() -> backend.vehicles.get("10001").status.equals("3"));

        // After unlock a battery dialog shows a charge of 80 along with the range and time left.
        AlertDialog battery = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(battery.isShowing());
        assertEquals(80, ((RoundProgressBar) battery.findViewById(R.id.roundProgressBar_id)).getProgress());
        assertEquals("可行驶26.3公里", ((TextView) battery.findViewById(R.id.tv_distance)).getText().toString());
        assertEquals("可使用79.0分钟", ((TextView) battery.findViewById(R.id.tv_time)).getText().toString());
        // Pressing start must close the dialog.
        battery.findViewById(R.id.btn_start).performClick();
        assertTrue(!battery.isShowing());

        // Entry 0 is the start; the first report appends entry 1 with the current fix.
        waitFor(() -> order.positions.size() > 1);
        double[] reported = order.positions.get(1);
        assertEquals(30.2746, reported[0], 1e-9);
        assertEquals(120.1556, reported[1], 1e-9);
        // OrderBean now holds an active order, and the title shows the ride in progress.
        assertTrue(com.bean.OrderBean.getOrderBean().isOrder());
        assertEquals("车辆行驶中", text(ride, R.id.tv_title));
    }

    @Test
    public void unlockStopsWithoutDepositBalanceOrAFreeVehicle() throws Exception {
        // Each row holds a phone number, a vehicle, the expected dialog title or toast, and the
        // screen the dialog's positive button opens; that last value is null for toast cases.
        String[][] cases = {
                {"13900000009", "10001", "充值押金", VerificationActivity.class.getName()},
                {"13800000001", "10001", "充值余额", RechargeActivity.class.getName()},
                {TEL, "10003", "这是故障车，请使用其他车辆", null},
                {TEL, "10004", "这辆车已被使用，请使用其他车辆", null}};
        for (String[] c : cases) {
            login(c[0]);
            UseCarActivity ride = scanned(c[1]);
            if (c[3] == null) {
                waitForToast(c[2]);
            } else {
                // In dialog cases the title must match, and the positive button must open the
                // named screen.
                waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(c[2], shadowOf(dialog).getTitle().toString());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(c[3], nextActivity().getComponent().getClassName());
                // reset clears the recorded dialog so the next case waits for its own.
                ShadowAlertDialog.reset();
            }
            // Every refusal finishes the ride screen.
            waitFor(ride::isFinishing);
        }
        // A scan result with no vehicleId parameter is rejected as an invalid code.
        UseCarActivity noId = open(new Intent(RuntimeEnvironment.getApplication(), UseCarActivity.class)
                .putExtra("qr_scan_result", "10001"));
        waitForToast("二维码无效");
        assertTrue(noId.isFinishing());
        // None of the refused cases may have created an order.
        assertTrue(backend.orders.isEmpty());

        // With the back end down, a scan gives the network toast and finishes the ride screen.
        backend.stop();
        UseCarActivity offline = scanned("10001");
        waitForToast("网络出现异常，请检查网络连接");
        waitFor(offline::isFinishing);
        backend = new Backend();
        backend.start();
    }

    @Test
    public void openOrderResumesTheTimerAndTheReports() throws Exception {
        UseCarActivity ride = resumed(30.2746, 120.1556);
        // The timer counts from the order's start 65 s ago, so it shows 00:01:05 or a few seconds
        // more.
        assertTrue(text(ride, R.id.tv_time_use).startsWith("00:01:0"));
        String before = text(ride, R.id.tv_time_use);
        // Both the wall clock and the looper move on a second, so the next tick must show a later
        // time.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // compareTo works because fixed-width HH:MM:SS strings sort in the same order as the times
        // they show.
        assertTrue(text(ride, R.id.tv_time_use).compareTo(before) > 0);
    }

    @Test
    public void rideMapLocatesAndTogglesTheFences() throws Exception {
        UseCarActivity ride = ride(30.2746, 120.1556);
        BaiduMap map = ((MapView) ride.findViewById(R.id.bmapView)).getMap();
        // The ride map starts at zoom 18 on the fix.
        assertEquals(18f, map.getMapStatus().zoom, 0);
        // Zooming away first makes the locate button's reset to 18 visible.
        map.setMapStatus(com.baidu.mapapi.map.MapStatusUpdateFactory.zoomTo(12f));
        ride.findViewById(R.id.btn_location).performClick();
        assertEquals(18f, map.getMapStatus().zoom, 0);
        assertEquals(30.2746, map.getMapStatus().target.latitude, 1e-9);
        // btn_round toggles the fence. The first click fetches and draws it, the second removes
        // it, and the third redraws it at once from what was fetched.
        ride.findViewById(R.id.btn_round).performClick();
        waitFor(() -> map.getOverlays().size() == 1);
        assertEquals(30.2735, ((PolygonOptions) map.getOverlays().get(0)).getPoints().get(0).latitude, 1e-9);
        ride.findViewById(R.id.btn_round).performClick();
        assertTrue(map.getOverlays().isEmpty());
        ride.findViewById(R.id.btn_round).performClick();
        assertEquals(1, map.getOverlays().size());
    }

    @Test
    public void faultInTheFirstMinutesEndsTheOrderLaterTheTrialIsOver() throws Exception {
        UseCarActivity ride = resumed(30.2746, 120.1556);
        // The top-right button opens the fault report for the ride's vehicle, passing 10004 as
        // vehicleId.
        ride.findViewById(R.id.btn_top_right).performClick();
        Intent report = nextActivity();
        assertEquals("10004", report.getStringExtra("vehicleId"));
        RepairVehicleActivity repair = open(report);
        // Submitting with no description gives the fill-in toast.
        repair.findViewById(R.id.btn_submit).performClick();
        waitForToast("请填写车辆编号和故障描述");
        ((EditText) repair.findViewById(R.id.et_content)).setText("刹车失灵");
        repair.findViewById(R.id.btn_submit).performClick();
        // A complete report finishes with RESULT_OK and moves the vehicle to status "2".
        waitFor(repair::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(repair).getResultCode());
        assertEquals("2", backend.vehicles.get("10004").status);

        // The result is handed back to the ride by hand. Within the trial it sets the orderFix
        // preference, ends the order with paytype "2" and opens payment.
        shadowOf(ride).receiveResult(report, android.app.Activity.RESULT_OK, null);
        assertTrue(CommonPreference.getBooleanValue("orderFix", false));
        assertEquals(PayActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("2", backend.orders.get(0).paytype);

        // Moving the start back by TRIAL_MILLIS puts the ride past the trial window, so a second
        // report is refused with a toast.
        backend.orders.get(0).start -= Backend.TRIAL_MILLIS;
        ride.findViewById(R.id.btn_top_right).performClick();
        waitForToast("试骑时间已过，请关锁后联系客服");
    }

    @Test
    public void endInsideAFenceLocksCostsAndPays() throws Exception {
        UseCarActivity ride = resumed(30.2746, 120.1556);
        // Ending at the start position, which lies inside the fence, goes straight to payment.
        ride.findViewById(R.id.btn_end_car).performClick();
        assertEquals(PayActivity.class.getName(), nextActivity().getComponent().getClassName());
        waitFor(ride::isFinishing);
        Backend.Order order = backend.orders.get(0);
        assertEquals("2", order.paytype);
        // 65 s of riding is recorded as 2 minutes, so a started minute counts in full.
        assertEquals(2, order.minutes);
        // Locking sets status "1" and stores the end position as the vehicle's location.
        waitFor(() -> backend.vehicles.get("10004").status.equals("1"));
        assertEquals(30.2746, backend.vehicles.get("10004").lat, 1e-9);
        // Ending the ride must stop the report service.
        assertEquals(MQTTService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void endOutsideTheFencesResumesTheReports() throws Exception {
        // 30.2800, 120.1700 lies outside the fence.
        UseCarActivity ride = resumed(30.2800, 120.1700);
        ride.findViewById(R.id.btn_end_car).performClick();
        waitForToast("请将车停在围栏范围内");
        // Instead of ending, the ride starts LocationService with the vehicle number, and the
        // order stays open with paytype "0".
        Intent resume = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), resume.getComponent().getClassName());
        assertEquals("86004", resume.getStringExtra("vehicleNo"));
        assertTrue(!ride.isFinishing());
        assertEquals("0", backend.orders.get(0).paytype);

        // Running LocationService must in turn start MQTTService again for the same order.
        Robolectric.buildService(LocationService.class, resume).create().startCommand(0, 1);
        Intent reports = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MQTTService.class.getName(), reports.getComponent().getClassName());
        assertEquals("20261216000001", reports.getStringExtra("orderid"));
    }

    @Test
    public void payScreenShowsTheOpenOrder() throws Exception {
        // An ended order with fixed totals; the pay screen must format price and distance with two
        // decimals.
        Backend.Order order = openOrder("2");
        order.minutes = 12;
        order.price = 1;
        order.trip = 1.5;
        login(TEL);
        PayActivity pay = open(new Intent(RuntimeEnvironment.getApplication(), PayActivity.class));
        // The figures load asynchronously, so the test waits for the price before reading the
        // rest.
        waitFor(() -> text(pay, R.id.tv_price).equals("费用：1.00元"));
        assertEquals("骑行时间：12分钟", text(pay, R.id.tv_time));
        assertEquals("骑行距离：1.50公里", text(pay, R.id.tv_trip));
    }

    @Test
    public void titleOnlyScreensShowTheirTitles() throws Exception {
        // screens and titles are parallel arrays; each screen is opened with no extras and must
        // show its own title.
        Class<?>[] screens = {TripActivity.class, MoneyActivity.class, ExchangeActivity.class, ShareActivity.class,
                MessageCenterActivity.class, VerificationActivity.class, RechargeActivity.class};
        String[] titles = {"我的出行", "我的钱包", "兑换中心", "邀请好友", "消息中心", "充值押金", "充值余额"};
        for (int i = 0; i < screens.length; i++) {
            android.app.Activity screen = open(new Intent(RuntimeEnvironment.getApplication(), screens[i]));
            assertEquals(titles[i], text(screen, R.id.tv_title));
        }
    }
}
