package com.example.administrator.mochaebike;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The home screen's jobs (PLAN.md 1 to 9), driven as a person would, against the back-end stand-in.
 */
public class HomeTest extends AppTest {

    @Test
    public void launcherIsTheLogin() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = open(launch);
        assertEquals("登录", ((TextView) login.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void loginOpensTheHomeScreen() throws Exception {
        Intent main = login(TEL);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity home = open(main);
        waitFor(() -> "小明".contentEquals(((TextView) home.findViewById(R.id.tv_name)).getText()));
    }
}
