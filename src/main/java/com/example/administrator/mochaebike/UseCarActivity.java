/*
 * Drives an active bike ride on a map, from unlocking the vehicle to paying for the trip. A ride
 * starts from a scanned vehicle code or resumes a stored order, and either way OpenTheBike first
 * turns vehicleId into the lock identifier vehicleNo. A new ride then checks the vehicle status,
 * unlocks it, shows a battery dialog, creates the order and loads it into the shared OrderBean.
 * Ending a ride publishes a last position over MQTT, checks the parking fence, locks the bike and
 * posts the cost request, which leads to payment. A repeating Runnable refreshes the elapsed-time
 * label once per second.
 */
package com.example.administrator.mochaebike;

import Location.MyLocation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.bean.OrderBean;
import com.bean.UserBean;

import http.HttpUtils;
import http.NetConnection;
import http.Urls;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import preference.CommonPreference;

import service.LocationService;
import service.MQTTService;

import utils.TimeUtil;

import view.RoundProgressBar;

/**
 * 用车
 */
public class UseCarActivity extends BaseActivity implements View.OnClickListener {
    private Button btn_start, btn_end_car;
    private ImageButton btn_round, btn_location;
    private RoundProgressBar roundProgressBar_id;


    /**
     * Battery dialog. It is built by initDialog only on the new-ride path, and openBike shows it
     * after a successful unlock.
     */
    private AlertDialog alter;


    private TextView tv_start_time, tv_distance, tv_time, tv_time_use;
    private BaiduMap mBaiduMap;//定义百度地图
    private MapView mMapView;

    /**
     * Ride start in epoch milliseconds. initData takes it from the clock for a new order or from
     * the stored order's start time, and the timer subtracts it from the current time.
     */
    private long StartTime;//开始时间

    /**
     * vehicleId comes from the scan result or the stored order. vehicleNo is the identifier the
     * server returns in OpenTheBike. orderid comes from the stored order or from getOrderStatus.
     */
    private String orderid, vehicleId, vehicleNo;
    private BitmapDescriptor bitmapDescriptor;
    /**
     * Fence polygons fetched once by getRound and reused on later taps, so the server is only
     * asked again while this stays empty.
     */
    private List<List<LatLng>> list = new ArrayList<>();

    /**
     * Makes the camera jump to the user only on the first location fix. Later fixes move the
     * location marker but not the view.
     */
    private boolean isFirstLoc = true;
    /**
     * Used only to schedule the run timer with postDelayed. onDestroy removes those callbacks.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private String resultdata, code, residualElectricity;
    private OrderBean orderBean;
    /**
     * Last known position from the location listener. Until the first fix both stay 0.0, so
     * location() would centre the map on 0,0.
     */
    private double lon = 0.0;
    private double lat = 0.0;
    private List<LatLng> listLocation = new ArrayList<>();
    private MyLocation myLocation;
    /**
     * Location listener registered in onResume. Each fix updates the map's location marker and the
     * lat/lon fields that location() reads.
     */
    private MyLocation.MyLocationInfo myLocationInfo = new MyLocation.MyLocationInfo() {
        @Override
        public void getLocation(MyLocationData location) {
            mBaiduMap.setMyLocationData(location);
            lon = location.longitude;
            lat = location.latitude;

            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.latitude, location.longitude);

                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(ll).zoom(18.0f);
                // Zoom 18 is closer than the 14 set in initMap, so the first fix zooms in on the
                // user.
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_car);
        initView();
        initMap();
        // Shared order state. Whether it reports an active order decides both the entry path below
        // and whether addOrder does anything.
        orderBean = OrderBean.getOrderBean();

        // There are two entry paths. With no active order, the vehicle comes from the scan result,
        // which must contain '='. The id is the text after the first '=': "x=123" gives "123".
        // A missing result, or one with no id after '=', closes the screen.
        // With an active order, the stored order supplies the vehicle and order ids.
        if (!orderBean.isOrder()) {
            code = getIntent().getStringExtra("qr_scan_result");
            if (code == null || code.split("=").length < 2) {
                toast("二维码无效");
                finish();
                return;
            }
            vehicleId = code.split("=")[1];
            initDialog();
            System.out.println(code);
        } else {
            vehicleId = orderBean.getVehicleid();
            orderid = orderBean.getOrderid();
            initData();
        }
        // Both paths call this. Its result sets vehicleNo and decides whether to start a new order
        // or resume location uploads.
        OpenTheBike(vehicleId);

    }

    private void initMap() {
        mBaiduMap = mMapView.getMap();
        // Starting zoom before any fix. The first fix then animates to zoom 18.
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14.0f);
        mBaiduMap.setMapStatus(msu);
        mBaiduMap.setMyLocationEnabled(true);

        bitmapDescriptor = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_location);

        // The listener is attached in onResume and paused in onDestroy, so location updates arrive
        // only between those calls.
        myLocation = MyLocation.getMyLocation();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        // 用车中屏蔽返回键
    }

    @Override
    public void initView() {
        super.initView();
        setTitle("车辆行驶中");
        setLeftVisible(false);
        setRightVisible(true);
        setRightImage(R.drawable.btn_breakdown);
        // The top-right breakdown icon shares this click handler and arrives there as
        // btn_top_right.
        setOnRightClickListener(this);
        mMapView = (MapView) findViewById(R.id.bmapView);
        btn_end_car = (Button) findViewById(R.id.btn_end_car);
        btn_round = (ImageButton) findViewById(R.id.btn_round);
        btn_location = (ImageButton) findViewById(R.id.btn_location);

        btn_round.setOnClickListener(this);
        btn_location.setOnClickListener(this);
        btn_end_car.setOnClickListener(this);

        tv_start_time = (TextView) findViewById(R.id.tv_start_time);
        tv_time_use = (TextView) findViewById(R.id.tv_time_use);
    }

    /**
     * 弹出显示电量dialog
     */
    public void initDialog() {
        // The dialog is built here but not shown. openBike fills the progress bar and labels from
        // the lock's reply, then shows it.
        alter = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.layout_circle, null);
        btn_start = (Button) view.findViewById(R.id.btn_start);
        btn_start.setOnClickListener(this);
        roundProgressBar_id = (RoundProgressBar) view.findViewById(R.id.roundProgressBar_id);
        tv_distance = (TextView) view.findViewById(R.id.tv_distance);
        tv_time = (TextView) view.findViewById(R.id.tv_time);
        alter.setView(view);
    }

    @Override
    public void onClick(View view) {
        // One handler serves the map buttons, the end-ride button, the dialog's start button and
        // the title bar's breakdown icon.
        switch (view.getId()) {
            case R.id.btn_location:
                location();
                break;
            case R.id.btn_round:
                getRound();
                break;
            case R.id.btn_end_car:
                // Ending a ride does not lock at once. It publishes the last location and waits
                // for the MQTT reply before checking the fence.
                closeUpLocation();
                break;
            case R.id.btn_start:
                alter.dismiss();
                break;
            case R.id.btn_top_right:
                //向服务器获取  请求之后把数据传过去
                Map<String, String> mapFix = new HashMap<>();
                // orderid is null on a new ride until getOrderStatus has filled it, so a report
                // made before then sends no order id.
                mapFix.put("orderid", orderid);
                HttpUtils.post(this, Urls.getMyMinuteOrder, new HttpUtils.callback() {
                    @Override
                    public void result(String json) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // Only "0" allows a fault report. Any other value is treated as the
                            // trial time having run out.
                            if (jsonObject.getString("resultData").equals("0")) {

                                Intent intent = new Intent(UseCarActivity.this, RepairVehicleActivity.class);
                                intent.putExtra("vehicleId", vehicleId);
                                // Request code 1001 is matched in onActivityResult, which locks
                                // the bike when the repair page returns RESULT_OK.
                                startActivityForResult(intent, 1001);
                            } else {
                                toast("试骑时间已过，请关锁后联系客服");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure() {
                        toast("网络出现异常，请检查网络连接");
                    }
                }, mapFix);
                break;
            default:
                break;
        }
    }

    /**
     * 定位到自己的位置
     */

    private void location() {
        // Uses the fields set by the last fix, not the map's own location state.
        LatLng ll = new LatLng(lat, lon);

        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(ll).zoom(18.0f);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

    }

    @Override
    protected void onPause() {
        System.out.println("onpause");
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {

        mMapView.onResume();
        // Registering on every resume restarts updates after onPause. onDestroy is the only place
        // that pauses the listener.
        myLocation.startListener(myLocationInfo);
        super.onResume();


    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("onStop");
    }

    @Override
    protected void onDestroy() {
        myLocation.pauseListener();
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
        // Stops the self-reposting timer, so it can no longer write to views after the screen is
        // gone.
        handler.removeCallbacks(run);
        super.onDestroy();
    }

    /**
     * 接收维修页面返回的参数
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed fault report from the repair page locks the bike here. The "orderFix"
        // preference flag is set before locking.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            CommonPreference.setBooleanValue("orderFix", true);
            CloseTheBike();
        }
    }

    /**
     * 当用户用车完成时发起请求,去支付费用
     */
    private void endOrder() {
        // Sent after a successful lock. Only a "returnData" of "0" moves on to payment and closes
        // this screen. Any other reply leaves the user here with no message.
        HashMap<String, String> map = new HashMap<>();
        map.put("orderid", orderid);
        map.put("vehicleId", vehicleId);
        map.put("uid", UserBean.getUserBean().getId());
        HttpUtils.post(this, Urls.electricVehicleCost, new HttpUtils.callback() {
            @Override
            public void result(String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getString("returnData").equals("0")) {

                        Intent intent = new Intent(UseCarActivity.this, PayActivity.class);
                        startActivity(intent);
                        finish();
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

    /**
     * 关锁，成功后更新车辆状态并结束订单
     */
    private void CloseTheBike() {
        // On success the vehicle is marked "1" and the order is sent for billing. On failure the
        // uploads start again, so the user can end the ride once more.
        NetConnection netConnection = new NetConnection(this, new NetConnection.CommonCallback() {
            @Override
            public void onCommonSuccess(final String result) {
                // The lock replies through NetConnection, and the UI work below is moved onto the
                // main thread.
                Log.d("aaa", "onCommonSuccessClose: " + result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the vehicle as status "1" on the server before asking for the
                        // cost. Both requests are sent without waiting for each other.
                        updateCarStatus("1");//关锁成功
                        endOrder();

                    }
                });
            }

            @Override
            public void onCommonFail(int errorCode, String errorMsg) {
                // A failed lock restarts location uploads, since the MQTT service was stopped when
                // the fence check began.
                upLocation(vehicleNo, orderid);
                toast("关锁失败");
            }
        }, "00000GS618#001#00#" + vehicleNo + "#123456A,05,1##");
        netConnection.execute();
    }

    /**
     * 开锁 一进到界面就将车辆的ID传过来， 返回到车牌，之后添加订单
     */
    private void OpenTheBike(String bikeCode) {
        // The bikeCode parameter is not read. The request uses the vehicleId field, which onCreate
        // set just before calling this.
        Map<String, String> map = new HashMap<>();
        map.put("vehicleId", vehicleId);
        map.put("uid", UserBean.getUserBean().getId());
        HttpUtils.post(this, Urls.transforVehicleId, new HttpUtils.callback() {
            @Override
            public void result(String json) {
                System.out.println(json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    final String result = jsonObject.getString("resultData");
                    // "1" means a deposit is needed and "2" means a top-up is needed. Each shows a
                    // dialog that cannot be cancelled and leaves for the matching page. Any other
                    // value is taken as the vehicleNo.
                    if (result.equals("1")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(UseCarActivity.this).setTitle("充值押金").setMessage("请先充值押金,点击确认帮您跳转。").
                                        setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(UseCarActivity.this, VerificationActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }).setCancelable(false).show();
                            }
                        });


                    } else if (result.equals("2")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(UseCarActivity.this).setTitle("充值余额").setMessage("请先充值余额,点击确认帮您跳转。").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(UseCarActivity.this, RechargeActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }).setCancelable(false).show();
                            }
                        });
                    } else {
                        // vehicleNo must be set before getCarStatus, openBike, CloseTheBike or
                        // upLocation run, because each of them sends it.
                        vehicleNo = result;//车辆的唯一标识
                        // A new ride goes on to the status check and unlock. A resumed order
                        // already has its orderid, so uploads restart at once.
                        if (!orderBean.isOrder()) {
                            //进行创建订单
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                	getCarStatus();
                                }
                            });
                        } else {
                            //订单存在上传坐标
                            upLocation(vehicleNo, orderid);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                // If the first request fails, the screen closes, because vehicleNo is never set
                // without it.
                finish();
                toast("网络出现异常，请检查网络连接");
            }
        }, map);
    }

    /**
     * 开锁，并将车辆返回的剩余电量显示到界面
     */
    private void openBike() {

        // The command string embeds vehicleNo. On success the reply is parsed for the battery
        // level, and on failure the screen closes.
        NetConnection netConnection = new NetConnection(this, new NetConnection.CommonCallback() {
            @Override
            public void onCommonSuccess(final String result) {
                Log.d("aaa", "onCommonSuccessOpen: " + result);
                // The battery level is the third comma field of the fifth "#" field of the reply.
                // A shorter reply throws an out-of-bounds or number-format exception.
                int electricity = Integer.parseInt(result.split("#")[4].split(",")[2]);

                roundProgressBar_id.setProgress(electricity);
                // Both estimates scale linearly with the level. A level of 50 gives
                // 0.3291428571428571 × 50 = 16.457…, shown as "16.5", and 1.6457142857142857 × 50
                // / 100 × 60 = 49.37…, shown as "49.4".
                double kilometer = 0.3291428571428571 * electricity;

                DecimalFormat decimalFormat = new DecimalFormat("0.0");
                tv_distance.setText("可行驶" + decimalFormat.format(kilometer) + "公里");
                double time = 1.6457142857142857 * electricity / 100.0 * 60.0;
                tv_time.setText("可使用" + decimalFormat.format(time) + "分钟");
                // The dialog was built in initDialog, which runs only when no order exists.
                // openBike is reached only on that same path, so alter is set here.
                alter.show();
                // The order is created only after a successful unlock. addOrder needs vehicleId
                // and the user id, not the lock reply.
                addOrder();

            }

            @Override
            public void onCommonFail(int errorCode, String errorMsg) {
                Log.d("aaa", ": " + errorMsg);
                toast("开锁失败");
                finish();
            }
        }, "00000KS618#001#00#" + vehicleNo + "#123456A,10,1##");
        netConnection.execute();

    }


    /**
     * 添加订单   先有车的唯一标识 才能去创建订单
     */
    private void addOrder() {
        Map<String, String> map = new HashMap<>();
        map.put("vehicleId", vehicleId);
        map.put("uid", UserBean.getUserBean().getId());

        // Guards against creating a second order when the screen resumed an existing one.
        if (!orderBean.isOrder()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HttpUtils.post(UseCarActivity.this, Urls.addOrder, new HttpUtils.callback() {
                        @Override
                        public void result(String json) {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                // This reply is read under "resultdata", unlike the "resultData"
                                // key used elsewhere. "1" or "11" counts as failure and closes the
                                // screen.
                                String order = jsonObject.getString("resultdata");
                                if (order.equals("1") || order.equals("11")) {
                                    toast("订单创建失败");
                                    finish();
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // After creation the vehicle is set to status "3". The
                                            // order is then loaded, which also starts the MQTT
                                            // uploads, and the elapsed-time clock is started.
                                            updateCarStatus("3");//订单创建成功后将车辆改为不可用状态
                                            //初始化订单
                                            getOrderStatus();
                                            //初始化数据
                                            initData();

                                        }
                                    });

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure() {
                            toast("网络出现异常，请检查网络连接");
                            finish();
                        }
                    }, map);
                }
            });
        }
    }

    /*
    *  获取车辆状态，车辆可用时开锁
    * */

    private void getCarStatus() {

        // The key is "vehicleid", and the value is the scanned vehicleId.
        HashMap<String, String> map_vehicleId = new HashMap<String, String>();
        map_vehicleId.put("vehicleid", vehicleId);

        HttpUtils.post(UseCarActivity.this, Urls.getVehicleId, new HttpUtils.callback() {
            @Override
            public void result(String json) {

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray jsonArray = jsonObject.getJSONArray("returnData");
                    // Only the first vehicle entry is read. An empty array throws JSONException,
                    // which closes the screen without unlocking.
                    final JSONObject object = jsonArray.getJSONObject(0);
                    String status = object.getString("status");
                    // Only status "1" leads to unlocking. "2" is a faulty vehicle, and every other
                    // value is treated as a vehicle already in use. The last two close the screen.
                    if (status.equals("1")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                //开锁
                                openBike();
                            }
                        });
                    } else if (status.equals("2")) {
                        toast("这是故障车，请使用其他车辆");
                        finish();
                    } else {
                        toast("这辆车已被使用，请使用其他车辆");
                        finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    toast("获取车辆状态失败");
                    finish();
                }

            }

            @Override
            public void onFailure() {
                finish();
                toast("网络出现异常，请检查网络连接");
            }
        }, map_vehicleId);
    }

    /**
     * 创建订单完成之后获取订单并且传值
     */
    private void getOrderStatus() {
        // Asks for the user's current order by uid alone and copies the first returned entry into
        // OrderBean, including the orderid this screen then uses.
        Map<String, String> map = new HashMap<>();
        map.put("uid", UserBean.getUserBean().getId());
        HttpUtils.post(UseCarActivity.this, Urls.getmMyOrderStatus, new HttpUtils.callback() {
            @Override
            public void result(String json) {
                System.out.println("userOrderStatus" + json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray jsonArray = jsonObject.getJSONArray("resultData");
                    // An empty array throws JSONException, which is only logged, so the order is
                    // not stored and uploads are not started.
                    final JSONObject object = jsonArray.getJSONObject(0);
                    // Setting the flag makes addOrder a no-op from now on and marks the order as
                    // active in the shared state.
                    orderBean.setOrder(true);
                    orderBean.setPaytype(object.getString("paytype"));
                    orderBean.setId(object.getString("id"));
                    orderBean.setStarttime(object.getString("starttime"));
                    orderBean.setPrice(object.getString("price"));
                    orderBean.setEndtimee(object.getString("endtimee"));
                    orderid = object.getString("orderid");
                    orderBean.setOrderid(orderid);
                    orderBean.setTime(object.getString("time"));
                    orderBean.setTrip(object.getString("trip"));
                    orderBean.setUid(object.getString("uid"));
                    orderBean.setVehicleid(object.getString("vehicleid"));


                    //再这里进行开启上传坐标线程方法

                    upLocation(vehicleNo, orderid);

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

    /**
     * Starts the elapsed-time display. It is reached from onCreate when an order exists, or from
     * addOrder once a new order is created.
     */
    private void initData() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
        if (!orderBean.isOrder()) {
            StartTime = System.currentTimeMillis();
        } else {
            StartTime = TimeUtil.formatStringtoLong(orderBean.getStarttime());
            // A resumed ride shows the elapsed time at once, so the label is not blank during the
            // first second.
            tv_time_use.setText(TimeUtil.formatTime(System.currentTimeMillis() - StartTime));
        }
        // Only hours and minutes are shown. For example, a start at 14:05:37 shows "14:05".
        tv_start_time.setText(sdf.format(new Date(StartTime)));
        // The first tick comes after one second, and run then reposts itself.
        handler.postDelayed(run, 1000);
    }

    /**
     * Refreshes the elapsed time from StartTime each second and schedules itself again. onDestroy
     * ends the loop.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {

            tv_time_use.setText(TimeUtil.formatTime(System.currentTimeMillis() - StartTime));
            handler.postDelayed(run, 1000);
        }
    };

    /**
     * Whether the fence overlays are currently drawn. getRound toggles it.
     */
    boolean isVisible = false;

    /**
     * 取得电子范围
     */
    private void getRound() {
        // With fences cached, the button toggles them. Hiding calls clear(), which removes every
        // overlay on the map, not just the fences.
        if (list.size() > 0) {
            if (isVisible) {
                isVisible = false;
                mBaiduMap.clear();
            } else {
                isVisible = true;
                for (List<LatLng> data : list) {
                    canvasMap(data);
                }
            }
        } else {
            // With nothing cached, each fence is fetched, cached and drawn in turn, and isVisible
            // is set to true. If the server sends no fences, the cache stays empty and the next
            // tap fetches again.
            HttpUtils.post(this, Urls.queryElectricFence, new HttpUtils.callback() {
                @Override
                public void result(String json) {
                    System.out.println(json);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        JSONArray data = jsonObject.getJSONArray("resultData");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            String latlon = object.getString("latlon");
                            // Points are separated by ";" and each point is "longitude,latitude".
                            // For example, "116.40,39.90" becomes LatLng(39.90, 116.40).
                            String[] latlons = latlon.split(";");
                            List<LatLng> fence = new ArrayList<>();
                            for (String lonlat : latlons) {
                                String[] points = lonlat.split(",");
                                LatLng point = new LatLng(Double.parseDouble(points[1]), Double.parseDouble(points[0]));
                                fence.add(point);
                            }
                            list.add(fence);
                            canvasMap(fence);
                        }
                        isVisible = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure() {
                    toast("网络出现异常，请检查网络连接");
                }
            });
        }
    }

    /**
     * Draws one fence as a closed outline with a red 5-pixel stroke and a transparent fill, so the
     * map stays visible inside it.
     */
    private void canvasMap(List<LatLng> pts) {
        PolygonOptions ooPolygon = new PolygonOptions().points(pts)
                .stroke(new Stroke(5, Color.RED)).fillColor(Color.TRANSPARENT);
        mBaiduMap.addOverlay(ooPolygon);
    }

    /**
     * 更新服务器车辆的状态
     */
    private void updateCarStatus(String status) {
        Map<String, String> map = new HashMap<>();
        // Here vehicleNo goes under "vehicleid", while getCarStatus sends vehicleId under the same
        // key.
        map.put("vehicleid", vehicleNo);
        map.put("status", status);
        HttpUtils.post(UseCarActivity.this, Urls.updateVehicle, new HttpUtils.callback() {
            @Override
            public void result(String json) {
                System.out.println("updata" + json);
            }

            @Override
            public void onFailure() {
                toast("网络出现异常，请检查网络连接");
            }
        }, map);
    }

    /**
     * 上传坐标到服务器
     */

    public void upLocation(String vehicleNo, String orderid) {
        // Starts MQTTService with the lock identifier and order id as extras. The parameters
        // shadow the fields with the same names.
        Intent intent = new Intent(this, MQTTService.class);
        intent.putExtra("vehicleNo", vehicleNo);
        intent.putExtra("orderid", orderid);
        startService(intent);

    }

    /**
     * 当MQTT上传数据完成之后  传回信息在判断一些逻辑
     */
    private void closeUpLocation() {
        // The callback is registered before publishing, so it is in place when the service reports
        // back. The reply starts the fence check and stops the upload service.
        MQTTService.setCallBack(new MQTTService.onCallBack() {
            @Override
            public void onBack(String message) {
                carStatus();
                Intent intent = new Intent(UseCarActivity.this, MQTTService.class);
                stopService(intent);
            }
        });
        upLastlocation();
    }

    /**
     * 上传最后一次坐标
     */
    private void upLastlocation() {
        // The message is the user id, vehicleNo, orderid, latitude and longitude, each followed by
        // "#". The coordinates come from MyLocation's static fields, not this screen's lat/lon.
        MQTTService.publish(UserBean.getUserBean().getId() + "#" + vehicleNo + "#" + orderid + "#" + MyLocation.mCurrentLat + "#" + MyLocation.mCurrentLon + "#");
    }


    /**
     * 判断车辆状态
     */
    private void carStatus() {
        // Asks the server whether the bike is inside a fence for this order and vehicle. Only "0"
        // locks it. Any other reply, or a network failure, starts LocationService and keeps the
        // ride going.
        HashMap<String, String> map = new HashMap<>();
        map.put("orderid", orderid);
        map.put("vehicleId", vehicleId);
        HttpUtils.post(UseCarActivity.this, Urls.getElectronicFence, new HttpUtils.callback() {
            @Override
            public void result(String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    final String result = jsonObject.getString("resultData");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result.equals("0")) {

                                CloseTheBike();
                            } else {
                                // LocationService gets the same extras as the MQTT service, so
                                // location tracking continues while the user moves the bike into a
                                // fence.
                                Intent intent = new Intent(UseCarActivity.this, LocationService.class);
                                intent.putExtra("vehicleNo", vehicleNo);
                                intent.putExtra("orderid", orderid);
                                startService(intent);
                                toast("请将车停在围栏范围内");
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                toast("网络出现异常，请检查网络连接");
                // A failed fence check does not end the ride. Tracking restarts, and the user can
                // press end again.
                Intent intent = new Intent(UseCarActivity.this, LocationService.class);
                intent.putExtra("vehicleNo", vehicleNo);
                intent.putExtra("orderid", orderid);
                startService(intent);

            }
        }, map);
    }
}
