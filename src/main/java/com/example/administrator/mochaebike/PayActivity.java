/*
 * Fetches the user's order status by uid and fills the price, time and trip lines from the first
 * entry of the reply's "resultData" array. initView runs before getOrder because the reply writes
 * into the views that initView finds.
 */
package com.example.administrator.mochaebike;

import android.os.Bundle;
import android.widget.TextView;

import com.bean.UserBean;

import http.HttpUtils;
import http.Urls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单支付: the price, time and trip of the user's open order.
 */
public class PayActivity extends BaseActivity {
    private TextView tv_price;
    private TextView tv_time;
    private TextView tv_trip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        initView();
        getOrder();
    }

    @Override
    public void initView() {
        super.initView();
        setTitle("订单支付");
        tv_price = (TextView) findViewById(R.id.tv_price);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_trip = (TextView) findViewById(R.id.tv_trip);
    }

    private void getOrder() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("uid", UserBean.getUserBean().getId());
        HttpUtils.post(this, Urls.getmMyOrderStatus, new HttpUtils.callback() {
            @Override
            public void result(String json) {
                try {
                    // An empty or missing array throws here, so the three lines stay as the layout
                    // left them and only a stack trace is logged.
                    final JSONObject order = new JSONObject(json).getJSONArray("resultData").getJSONObject(0);
                    // The callback runs on HttpUtils' worker thread, and views may only be changed
                    // on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // optString yields an empty string for a missing key: price "3.5"
                            // shows 费用：3.5元, and no price shows 费用：元.
                            tv_price.setText("费用：" + order.optString("price") + "元");
                            tv_time.setText("骑行时间：" + order.optString("time") + "分钟");
                            tv_trip.setText("骑行距离：" + order.optString("trip") + "公里");
                        }
                    });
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
