/*
 * Sends the trimmed phone number as form field "tel" to the login endpoint. When the reply carries
 * a "user" object, it copies that object's five string fields into UserBean, opens MainActivity
 * and closes itself, so Back does not return here. The reply callback runs on HttpUtils' worker
 * thread; toasts reach the UI thread through BaseActivity.toast.
 */
package com.example.administrator.mochaebike;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bean.UserBean;

import http.HttpUtils;
import http.Urls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录: the phone number is sent to the back end, whose user fills UserBean; then the home screen opens.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        setTitle("登录");
        setLeftVisible(false);
        et_phone = (EditText) findViewById(R.id.et_phone);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String tel = et_phone.getText().toString().trim();
        // Empty or all-space input stops here, before any request is sent.
        if (tel.isEmpty()) {
            toast("请输入手机号");
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("tel", tel);
        HttpUtils.post(this, Urls.login, new HttpUtils.callback() {
            @Override
            public void result(String json) {
                try {
                    // getString throws if any of the five keys is missing, which skips the
                    // navigation below: the user stays on this screen, no message is shown and
                    // only a stack trace is logged.
                    JSONObject user = new JSONObject(json).getJSONObject("user");
                    UserBean userBean = UserBean.getUserBean();
                    userBean.setId(user.getString("id"));
                    userBean.setTel(user.getString("tel"));
                    userBean.setUsername(user.getString("username"));
                    userBean.setSex(user.getString("sex"));
                    userBean.setHeadimg(user.getString("headimg"));
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                toast("网络出现异常，请检查网络连接");
            }
        }, map);
    }
}
