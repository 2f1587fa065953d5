/*
 * Shared base for the app's Robolectric tests. Before each test it clears the two singletons,
 * grants location permission and starts a new Backend for the app to talk to; after the test it
 * stops that Backend. Helpers log in through LoginActivity, open whatever screen an intent names,
 * feed GPS fixes to the shadow LocationManager, and pump the main looper while background threads
 * finish. Tests usually call login or home first, because the later screens expect a logged-in
 * user.
 */
package com.example.administrator.mochaebike;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import com.bean.OrderBean;
import com.bean.UserBean;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test gets a fresh back end (stubs/backend) and a fresh process state: the singletons that a
 * real process would start without; location is allowed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The phone number of user 1, the user whose open order openOrder creates.
     */
    static final String TEL = "13800000000";
    /**
     * Tests that stop the Backend mid-test replace it, and stopBackend stops whichever instance is
     * current.
     */
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        // Nulling the static singletons makes each test start like a new process; without it, a
        // user or order from an earlier test would carry over.
        for (Field field : new Field[]{UserBean.class.getDeclaredField("userBean"), OrderBean.class.getDeclaredField("orderBean")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // Granted up front, so screens that ask for location find the permission already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        backend = new Backend();
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** An open order of user 1 for vehicle 10004, started 65 s ago. */
    Backend.Order openOrder(String paytype) {
        Backend.Order order = new Backend.Order();
        order.id = "1";
        order.orderid = "20261216000001";
        order.uid = "1";
        order.vehicleId = "10004";
        // The order started 65 s before now, so the ride timer shows 00:01:05 or a little more.
        order.start = System.currentTimeMillis() - 65000;
        order.paytype = paytype;
        // The first entry is the start position as latitude and longitude; reports from the ride
        // append later entries.
        order.positions.add(new double[]{30.2790, 120.1600});
        backend.orders.add(order);
        return order;
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void waitFor(BooleanSupplier condition) {
        // Fails after 30 s of wall-clock time instead of hanging the test run.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling runs the tasks posted so far, and the short sleep gives background threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs anything still queued when the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next screen that the app starts and returns its intent. */
    static Intent nextActivity() {
        // peek leaves the intent queued, so the get below returns and removes it; the next call
        // then waits for the next started screen.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts the screen that an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so the intent must name its activity
        // explicitly.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, the same order Android uses to
        // launch a screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Logs in and opens the home screen. */
    static MainActivity home(String tel) throws ClassNotFoundException {
        return open(login(tel));
    }

    /** A GPS fix, as Android's LocationManager hands it on. */
    static void locate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the registered listeners, and the idle then runs
        // whatever they post to the main thread.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the launcher screen and returns the intent of the screen that opens. */
    static Intent login(String tel) {
        // Each call builds a new LoginActivity, so one test can log in several times with
        // different numbers.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText(tel);
        login.findViewById(R.id.btn_login).performClick();
        Intent main = nextActivity();
        assertNotNull(main);
        return main;
    }
}
