/*
 * Collects a vehicle number and a fault description and posts them, with the user's id, to the
 * repair endpoint. On a "0" reply it returns RESULT_OK to the caller and closes; any other reply
 * keeps the form open with an error toast. The caller can pre-fill the number through the
 * "vehicleId" extra.
 */
package com.example.administrator.mochaebike;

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
 * 车辆故障: reports a vehicle (extra "vehicleId" when given) as faulty; RESULT_OK once the back end took it.
 */
public class RepairVehicleActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_vehicle_id;
    private EditText et_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_vehicle);
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        setTitle("车辆故障");
        et_vehicle_id = (EditText) findViewById(R.id.et_vehicle_id);
        // A missing extra gives null, which the text field shows as empty.
        et_vehicle_id.setText(getIntent().getStringExtra("vehicleId"));
        et_content = (EditText) findViewById(R.id.et_content);
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String vehicleId = et_vehicle_id.getText().toString().trim();
        String content = et_content.getText().toString().trim();
        // Both fields are required after trimming; if either is blank, nothing is sent.
        if (vehicleId.isEmpty() || content.isEmpty()) {
            toast("请填写车辆编号和故障描述");
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("vehicleId", vehicleId);
        map.put("content", content);
        map.put("uid", UserBean.getUserBean().getId());
        HttpUtils.post(this, Urls.repairVehicle, new HttpUtils.callback() {
            @Override
            public void result(String json) {
                try {
                    // "0": reported; any other value: no such vehicle.
                    if (new JSONObject(json).getString("resultData").equals("0")) {
                        toast("提交成功");
                        // Set before finish, so the caller's onActivityResult receives it.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        toast("车辆编号有误");
                    }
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
