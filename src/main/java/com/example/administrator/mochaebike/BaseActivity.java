/*
 * Gives every screen the shared title bar and a toast helper. A subclass sets its layout, then
 * calls initView, which looks up the bar's views and makes the left button close the screen. The
 * setters below write to those views, so calling one before initView fails on a null field.
 */
package com.example.administrator.mochaebike;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 标题栏 (layout_title: btn_top_left, tv_title, btn_top_right) and toasts for every screen.
 */
public class BaseActivity extends Activity {
    private View layout_title;
    private ImageButton btn_top_left;
    private ImageButton btn_top_right;
    private TextView tv_title;

    /**
     * Finds the title bar; its left button goes back unless the screen sets its own listener.
     */
    public void initView() {
        layout_title = findViewById(R.id.layout_title);
        btn_top_left = (ImageButton) findViewById(R.id.btn_top_left);
        btn_top_right = (ImageButton) findViewById(R.id.btn_top_right);
        tv_title = (TextView) findViewById(R.id.tv_title);
        // Default back action; setOnLeftClickListener replaces it, because a view keeps only one
        // click listener.
        btn_top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //首页标题栏背景
    public void setTitleBg() {
        layout_title.setBackgroundColor(Color.parseColor("#2E7D32"));
    }

    /**
     * The String parameter is more specific than Activity.setTitle(CharSequence), so a String
     * argument lands here and sets the bar's text rather than the window title.
     */
    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public void setLeftImage(int resId) {
        btn_top_left.setImageResource(resId);
    }

    public void setRightImage(int resId) {
        btn_top_right.setImageResource(resId);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the title does not shift.
     */
    public void setLeftVisible(boolean visible) {
        btn_top_left.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setRightVisible(boolean visible) {
        btn_top_right.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setOnLeftClickListener(View.OnClickListener listener) {
        btn_top_left.setOnClickListener(listener);
    }

    public void setOnRightClickListener(View.OnClickListener listener) {
        btn_top_right.setOnClickListener(listener);
    }

    // 可在任意线程调用: the network callbacks arrive on background threads.
    public void toast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
