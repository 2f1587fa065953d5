/*
 * Shows only the shared title bar with this screen's title; the left button closes it through
 * initView.
 */
package com.example.administrator.mochaebike;

import android.os.Bundle;

/**
 * 充值押金
 */
public class VerificationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_title);
        initView();
        setTitle("充值押金");
    }
}
