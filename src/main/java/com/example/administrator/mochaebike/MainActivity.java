/*
 * Main map screen: it shows the user's live location on a Baidu map, loads vehicle markers or
 * parking-fence polygons from the server, and hosts a side drawer with the user's profile, ride
 * totals and links to the other screens. onCreate builds the views first, then fires three server
 * requests for ride totals, open order and verification status. Only after that does it set up the
 * map; the location listener is started in onResume. The first location fix centres the map and
 * triggers the vehicle fetch. Fetched vehicle points and fence polygons are cached in latlngs and
 * list, so switching between the two radio tabs redraws from memory instead of refetching. The
 * shared orderBean decides whether the scan button opens the QR scanner or resumes an existing
 * ride or payment.
 */
package com.example.administrator.mochaebike;

import static android.content.ContentValues.TAG;

import Location.MyLocation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.bean.OrderBean;
import com.bean.UserBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.zxing.activity.CaptureActivity;

import http.HttpUtils;
import http.Urls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import preference.CommonPreference;

import utils.CommonUtil;

/**
 * One click listener serves every clickable view here, including the drawer rows, the title-bar
 * buttons, the buttons in the popup window and the call button inside the service-phone dialog;
 * onClick tells them apart by view id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private MyLocation myLocation;
    /**
     * Stays 0.0 until the first location callback, so pressing btn_location before any fix
     * animates the map to latitude 0, longitude 0.
     */
    private double mCurrentLat = 0.0;
    private double mCurrentLon = 0.0;
    private BitmapDescriptor bitmapDescriptor;
    /**
     * Set to false on the first fix, so the centring at zoom 18 and the vehicle load happen once
     * per activity instance; later fixes only move the location dot.
     */
    boolean isFirstLoc = true;// 是否首次定位
    private ImageButton btn_phone;
    private ImageButton btn_fault;
    private TextView btn_service_phone;
    private TextView btn_location;
    private TextView btn_user_help;
    private RadioGroup radio_group;
    private RadioButton radio_car;
    private RadioButton radio_parking;
    private PopupWindow mPopupWindow;
    private LinearLayout main_layout;
    private DrawerLayout drawer;
    private ImageButton btn_edit;
    private LinearLayout nav_trip; //我的出行
    private LinearLayout nav_money; //我的钱包
    private LinearLayout nav_exchange; //兑换中心
    private LinearLayout nav_friend; //邀请好友
    private LinearLayout nav_message; //消息中心
    private LinearLayout nav_about; //关于我们
    private LinearLayout nav_exit; //退出登录
    private LinearLayout nav_use; //使用指南
    private ImageView iv_sex;
    private ImageView iv_heard;
    private TextView tv_name;
    private TextView tv_mooney;
    private TextView tv_time;
    private TextView tv_kilometre;
    private TextView tv_auth;
    private ImageView iv_auth;
    private ImageButton btn_code;
    /**
     * Stays -1 until getUserInfo gets an answer; it is set to 1, 2 or 0 from the server's
     * userStatus, and any other status leaves it unchanged.
     */
    public static int authType = -1;//0:未认证。1：已认证。2：已拒绝
    private ImageView iv_new;
    /**
     * Filled by getOrderStatus and read when the scan button is pressed, so a press before that
     * request returns sees whatever state the instance from OrderBean.getOrderBean() already held.
     */
    private OrderBean orderBean;
    /**
     * Cache of vehicle positions filled only by initCar; the car tab redraws from it, and fetches
     * again only while it is empty.
     */
    private List<LatLng> latlngs = new ArrayList<LatLng>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Fetched before the drawer setup, because getOrderStatus (called from initView_drawer)
        // writes into this reference.
        orderBean = OrderBean.getOrderBean();
        // The receiver is registered here and unregistered in onDestroy, so the two calls are
        // paired over the activity's lifetime.
        register();
        initView();
        initView_drawer();
        // The location permission request uses code 100, which onRequestPermissionsResult has no
        // case for; a denial whose first result is refused only shows the generic failure toast.
        showContacts();// 检查定位权限
        // Must run after initView, because it reads mMapView, which initView assigns; it also
        // creates myLocation, which onResume needs.
        initMap();
    }

    // 初始化地图
    private void initMap() {
        mBaiduMap = mMapView.getMap();
        // Starting zoom before any fix; the first location callback later animates to zoom 18 on
        // the user's position.
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14.0f);
        mBaiduMap.setMapStatus(msu);
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 定位图标
        bitmapDescriptor = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_location);
        // bitmapDescriptor is released in onDestroy; the vehicle markers build their own
        // descriptors in addMark.
        myLocation = MyLocation.getMyLocation();
    }
    //检查定位权限，如无权限，请求权限
    public void showContacts() {
        // The request is made if either the coarse or the fine permission is missing, and both are
        // asked for together.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //没有权限,弹出Toast提示
            Toast.makeText(getApplicationContext(), "没有权限,请手动开启定位权限", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
        }
    }
    // 百度定位事件监听
    private MyLocation.MyLocationInfo MylocationListener = new MyLocation.MyLocationInfo() {
        @Override
        public void getLocation(MyLocationData location) {
            // These fields are kept so btn_location can re-centre on the latest fix without
            // waiting for a new callback.
            mCurrentLat = location.latitude;
            mCurrentLon = location.longitude;
            // 设置定位数据
            mBaiduMap.setMyLocationData(location);
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.latitude,
                        location.longitude);
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(ll).zoom(18.0f);
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory
                        .newMapStatus(builder.build()));
                //显示车辆
                initCar();
            }
        }
    };
    @Override
    public void initView() {
        super.initView();
        setTitleBg();
        // 地图初始化
        main_layout = (LinearLayout) findViewById(R.id.main_layout);
        mMapView = (MapView) findViewById(R.id.bmapView);
        btn_service_phone = (TextView) findViewById(R.id.btn_service_phone);
        btn_location = (TextView) findViewById(R.id.btn_location);
        btn_user_help = (TextView) findViewById(R.id.btn_user_help);
        radio_group = (RadioGroup) findViewById(R.id.radio_group);
        radio_car = (RadioButton) findViewById(R.id.radio_car);
        radio_parking = (RadioButton) findViewById(R.id.radio_parking);
        radio_car.setOnClickListener(this);
        radio_parking.setOnClickListener(this);
        radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d(TAG, "onCheckedChanged: "+checkedId+","+R.id.radio_car +","+R.id.radio_parking);
                // mBaiduMap.clear() removes every overlay, fence polygons included, so the car
                // branch clears first and then redraws markers from latlngs, or fetches them if
                // the cache is empty.
                if(checkedId==R.id.radio_car){
                    clearMap();
                    radio_group.setBackgroundResource(R.drawable.radio_car);
                    if(latlngs.size()>0){
                        for(LatLng point:latlngs){
                            addMark(point);
                        }
                    }else{
                        initCar();
                    }
                }else if (checkedId==R.id.radio_parking){
                    radio_group.setBackgroundResource(R.drawable.radio_parking);
                    // The parking branch does not clear the map; it adds the cached polygons, or
                    // fetches and caches them on the first switch when list is still empty.
                    if(list.size()>0){
                        for(List<LatLng> data:list){
                            canvasMap(data);
                        }
                    }else{
                        HttpUtils.post(MainActivity.this, Urls.queryElectricFence, new HttpUtils.callback() {
                            @Override
                            public void result(String json) {
                                System.out.println(json);
                                try {
                                    JSONObject object = new JSONObject(json);
                                    JSONArray array = object.getJSONArray("resultData");
                                    for(int i=0;i<array.length();i++){
                                        JSONObject object_point = array.getJSONObject(i);
                                        String latlon = object_point.getString("latlon");
                                        // Each fence's latlon string holds points separated by
                                        // ';', each written longitude first:
                                        // "120.1,30.2;120.3,30.4" gives LatLng(30.2,120.1) and
                                        // LatLng(30.4,120.3). Vehicle records instead carry
                                        // separate latitude and longitude fields.
                                        String[] latlonArr = latlon.split(";");
                                        List<LatLng> dataLatlng = new ArrayList<LatLng>();
                                        for(String latlng:latlonArr){
                                            String[] latlngArr = latlng.split(",");
                                            LatLng point = new LatLng(Double.parseDouble(latlngArr[1]),Double.parseDouble(latlngArr[0]));
                                            dataLatlng.add(point);
                                        }
                                        // Each polygon is cached as soon as it is parsed, so a
                                        // JSON error part-way through leaves the earlier fences
                                        // cached, and the request is not repeated while list is
                                        // non-empty.
                                        list.add(dataLatlng);
                                        canvasMap(dataLatlng);
                                    }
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
            }
        });
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        btn_service_phone.setOnClickListener(this);
        btn_location.setOnClickListener(this);
        btn_user_help.setOnClickListener(this);
        btn_code = (ImageButton) findViewById(R.id.btn_code);
        btn_code.setOnClickListener(this);

        // The left and right title-bar buttons both open the drawer through the btn_top_left and
        // btn_top_right cases in onClick.
        setOnLeftClickListener(this);
        setOnRightClickListener(this);
        setLeftImage(R.drawable.btn_top_left);
        setRightVisible(true);
    }

    private void initView_drawer() {
        tv_auth = (TextView) findViewById(R.id.tv_auth);
        iv_auth = (ImageView) findViewById(R.id.iv_auth);
        tv_kilometre = (TextView) findViewById(R.id.tv_kilometre);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_mooney = (TextView) findViewById(R.id.tv_mooney);
        tv_time = (TextView) findViewById(R.id.tv_time);
        iv_sex = (ImageView) findViewById(R.id.iv_sex);
        iv_heard = (ImageView) findViewById(R.id.iv_heard);
        btn_edit = (ImageButton) findViewById(R.id.btn_edit);
        btn_edit.setOnClickListener(this);

        nav_exit = (LinearLayout) findViewById(R.id.nav_exit);
        nav_trip = (LinearLayout) findViewById(R.id.nav_trip);
        nav_money = (LinearLayout) findViewById(R.id.nav_money);
        nav_exchange = (LinearLayout) findViewById(R.id.nav_exchange);
        nav_friend = (LinearLayout) findViewById(R.id.nav_friend);
        nav_message = (LinearLayout) findViewById(R.id.nav_message);
        nav_about = (LinearLayout) findViewById(R.id.nav_about);
        nav_use = (LinearLayout) findViewById(R.id.nav_use);
        iv_new = (ImageView) findViewById(R.id.iv_new_message);
        // The preference defaults to true, so the new-message dot shows until the message center
        // is first opened (nav_message sets it false), and the broadcast receiver can show it
        // again.
        boolean have = CommonPreference.getBooleanValue("haveNew",true);
        if(!have){
            iv_new.setVisibility(View.INVISIBLE);
        }
        nav_exit.setOnClickListener(this);
        nav_trip.setOnClickListener(this);
        nav_money.setOnClickListener(this);
        nav_exchange.setOnClickListener(this);
        nav_friend.setOnClickListener(this);
        nav_message.setOnClickListener(this);
        nav_about.setOnClickListener(this);
        nav_use.setOnClickListener(this);

        // A sex value of "2" selects the female icon; any other value, including an unset one,
        // shows the male icon.
        if (UserBean.getUserBean().getSex().equals("2")) {
            iv_sex.setImageResource(R.drawable.iv_woman);
        } else {
            iv_sex.setImageResource(R.drawable.iv_man);
        }
        RequestOptions option=RequestOptions.circleCropTransform();
        Glide.with(this).load(UserBean.getUserBean().getHeadimg()).apply(option).into(iv_heard);
        // The compared text is the literal string "null", not a null reference; in that case the
        // phone number is shown and also written back into UserBean as the username.
        if (UserBean.getUserBean().getUsername().equals("null")) {
            String tel = UserBean.getUserBean().getTel();
            UserBean.getUserBean().setUsername(tel);
            tv_name.setText(tel);
        } else {
            tv_name.setText(UserBean.getUserBean().getUsername());
        }
        // These three requests are started together and their callbacks may finish in any order;
        // each only touches its own views or state.
        initUserData();//用户出行数据
        getOrderStatus();//检查用户是否有订单
        getUserInfo();//获取用户认证信息
    }
    //获取用户认证信息
    private void getUserInfo() {
        Map<String,String> map = new HashMap<String,String>();
        map.put("id",UserBean.getUserBean().getId());
        HttpUtils.post(this, Urls.getUserInfo, new HttpUtils.callback() {
            @Override
            public void result(String json) {
                System.out.println("userinfo"+json);
                try {
                    JSONObject object = new JSONObject(json);
                    JSONObject user = object.getJSONObject("user");
                    // A missing userStatus becomes "null", which matches no branch: authType keeps
                    // its value and the label still switches to not-verified.
                    String userStatus = user.optString("userStatus","null");
                    // Only status "1" keeps the default verified look from the layout; every other
                    // value swaps in the not-verified image and text on the UI thread.
                    if(userStatus.equals("1")){
                        authType = 1;
                    }else{
                        if(userStatus.equals("2")){
                            authType = 2;
                        }else if(userStatus.equals("0")){
                            authType = 0;
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Glide.with(MainActivity.this).load(R.drawable.iv_no_authentication).into(iv_auth);
                                tv_auth.setText("未认证");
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
            }
        },map);

    }
    //获取用户骑行数据
    private void initUserData() {
        Map<String,String> map = new HashMap<String, String>();
        map.put("uid",UserBean.getUserBean().getId());
        HttpUtils.post(this, Urls.getMyOrderCount, new HttpUtils.callback() {
            @Override
            public void result(String json) {
                System.out.println("user"+json);
                try {
                    JSONObject object = new JSONObject(json);
                    // The JSONObject is final so the Runnable can read it; optString falls back to
                    // "0" for any missing total.
                    final JSONObject result = object.getJSONObject("resultData");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tv_kilometre.setText(result.optString("trip","0"));
                            tv_mooney.setText(result.optString("price","0"));
                            tv_time.setText(result.optString("time","0"));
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
        },map);

    }
    //检查用户是否有订单
    private void getOrderStatus() {
        Map<String,String> map = new HashMap<String, String>();
        map.put("uid",UserBean.getUserBean().getId());
        HttpUtils.post(this, Urls.getmMyOrderStatus, new HttpUtils.callback() {
            @Override
            public void result(String json) {
                System.out.println("userOrderStatus"+json);
                try {
                    JSONObject object = new JSONObject(json);
                    JSONArray array = object.getJSONArray("resultData");
                    // Only the first entry of resultData is used; an empty array leaves orderBean
                    // as it was.
                    if(array.length()>0){
                        JSONObject data = array.getJSONObject(0);
                        orderBean.setOrder(true);
                        orderBean.setPaytype(data.getString("paytype"));
                        orderBean.setId(data.getString("id"));
                        orderBean.setStarttime(data.getString("starttime"));
                        orderBean.setPrice(data.getString("price"));
                        orderBean.setEndtimee(data.getString("endtimee"));
                        orderBean.setOrderid(data.getString("orderid"));
                        orderBean.setTime(data.getString("time"));
                        orderBean.setTrip(data.getString("trip"));
                        orderBean.setUid(data.getString("uid"));
                        orderBean.setVehicleid(data.getString("vehicleid"));
                        // Paytype "0" opens the ride screen and "2" the payment screen, straight
                        // away on startup; other paytypes only store the order data.
                        if (orderBean.getPaytype().equals("0")) {//正在使用中的单子
                            Intent intent = new Intent(MainActivity.this, UseCarActivity.class);
                            intent.putExtra("order",orderBean);
                            startActivity(intent);
                        } else if(orderBean.getPaytype().equals("2")) {//未支付的单子
                            Intent intent = new Intent(MainActivity.this, PayActivity.class);
                            intent.putExtra("order",orderBean);
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                toast("网络出现异常，请检查网络连接");
            }
        },map);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_trip: //进入我的出行
                Intent intent_trip = new Intent(this, TripActivity.class);
                startActivity(intent_trip);
                drawer.closeDrawer(Gravity.START);
                break;
            case R.id.nav_money: //进入我的钱包
                Intent intent_money = new Intent(this, MoneyActivity.class);
                startActivity(intent_money);
                drawer.closeDrawer(Gravity.START);
                break;
            case R.id.nav_exchange: //进入兑换中心
                Intent intent_exchange = new Intent(this, ExchangeActivity.class);
                startActivity(intent_exchange);
                drawer.closeDrawer(Gravity.START);
                break;
            case R.id.nav_friend: //进入邀请好友
                Intent intent_friend = new Intent(this, ShareActivity.class);
                startActivity(intent_friend);
                drawer.closeDrawer(Gravity.START);
                break;
            case R.id.nav_message: //进入消息中心
                CommonPreference.setBooleanValue("haveNew",false);
                iv_new.setVisibility(View.INVISIBLE);
                Intent intent_message = new Intent(this, MessageCenterActivity.class);
                startActivity(intent_message);
                drawer.closeDrawer(Gravity.START);
                break;
            case R.id.nav_use: //进入使用指南
                Intent intent_use = new Intent(this, WebActivity.class);
                intent_use.putExtra("url",Urls.userGuide);
                intent_use.putExtra("title","用户指南");
                startActivity(intent_use);
                drawer.closeDrawer(Gravity.START);
                break;
            case R.id.nav_about: //进入关于我们
                Intent intent_about = new Intent(this, WebActivity.class);
                intent_about.putExtra("url",Urls.aboutUs);
                intent_about.putExtra("title","关于我们");
                startActivity(intent_about);
                drawer.closeDrawer(Gravity.START);
                break;
            case R.id.nav_exit: //退出登录
                Intent intent_login = new Intent(this, LoginActivity.class);
                startActivity(intent_login);
                // The login screen is started before the preferences are cleared and this activity
                // finishes, so logging out leaves only the login screen in front.
                CommonPreference.clear();
                finish();
                drawer.closeDrawer(Gravity.START);
                break;
            case R.id.radio_car:
                // Setting the checked state by hand fires the group's OnCheckedChangeListener,
                // which does the actual map redraw.
                radio_car.setChecked(true);
                radio_parking.setChecked(false);
                break;
            case R.id.radio_parking:
                radio_car.setChecked(false);
                radio_parking.setChecked(true);
                break;
            case R.id.btn_code:
                btn_code.setClickable(false);
                // With an order on record, scanning is skipped: paytype "0" resumes the ride, "2"
                // opens payment, and any other paytype does nothing on this press.
                if(orderBean.isOrder()) {
                    if (orderBean.getPaytype().equals("0")) {//正在使用中的单子
                        Intent intent = new Intent(this, UseCarActivity.class);
                        intent.putExtra("order", orderBean);
                        startActivity(intent);
                    } else if (orderBean.getPaytype().equals("2")) {//未支付的单子
                        Intent intent = new Intent(this, PayActivity.class);
                        intent.putExtra("order", orderBean);
                        startActivity(intent);
                    }
                }else {
                    // Without camera access it asks with code 122; if that is granted,
                    // onRequestPermissionsResult calls openCamera, which may then ask for storage
                    // with code 123 before the scanner opens.
                    if (CommonUtil.isCameraCanUse()) {
                        openCamera();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 122);
                        Toast.makeText(this, "请打开此应用的摄像头权限！", Toast.LENGTH_SHORT).show();
                    }
                }
                btn_code.setClickable(true);
                break;
            case R.id.btn_location:
                // Uses the last stored fix, or 0.0/0.0 if none has arrived yet.
                LatLng ll = new LatLng(mCurrentLat, mCurrentLon);
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(ll).zoom(18.0f);
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                break;
            case R.id.btn_service_phone:
                // getPopupWindowInstance either creates the window or dismisses the existing one;
                // in both cases the next line shows it at the bottom of main_layout.
                getPopupWindowInstance();
                mPopupWindow.showAtLocation(main_layout,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.btn_user_help:
                Intent intent_send = new Intent(this, WebActivity.class);
                intent_send.putExtra("url",Urls.Usehelp);
                intent_send.putExtra("title","使用帮助");
                startActivity(intent_send);
                break;
            case R.id.btn_call_phone:
                // If the user has already refused once and a rationale should be shown, the code
                // opens this app's system settings page instead of asking again; otherwise it asks
                // with code 111.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED){
                    //没有授权，编写申请权限代码
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.CALL_PHONE)){
                        Toast.makeText(this,"请授权！",Toast.LENGTH_LONG).show();
                        //打开授权页面
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",getPackageName(),null);
                        intent.setData(uri);
                        startActivity(intent);
                    }else{
                        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CALL_PHONE},111);
                    }
                }else {
                    //有权限，直接拨打电话
                    CallPhone();
                }
                break;
            case R.id.btn_edit:
                Intent intent_edit = new Intent(this, UserInfoActivity.class);
                startActivity(intent_edit);
                break;
            case R.id.btn_fault:
                Intent intent_fault = new Intent(this, RepairVehicleActivity.class);
                startActivity(intent_fault);
                break;
            case R.id.btn_phone:
                // The dialog's call button is wired to this same listener, so its press comes back
                // here as the btn_call_phone case.
                AlertDialog builder_dialog = new AlertDialog.Builder(this).create();
                View dialog = View.inflate(this, R.layout.dialog_service_phone, null);
                Button btn = (Button) dialog.findViewById(R.id.btn_call_phone);
                btn.setOnClickListener(this);
                builder_dialog.setView(dialog);
                builder_dialog.show();
                break;
            case R.id.btn_top_left:
                drawer.openDrawer(Gravity.START);//侧边导航栏
                break;
            case R.id.btn_top_right:
                drawer.openDrawer(Gravity.START);//侧边导航栏
                break;
            default:
                break;
        }

    }
    private void openCamera() {
        // The scanner opens only once storage write permission is held; otherwise request code 123
        // brings control back here through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
        } else {
            Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
            startActivity(intent);
        }
    }
    //拨打电话
    private void CallPhone() {
        Intent intent = new Intent();
        // ACTION_CALL dials straight away without the dialer screen, which is why the CALL_PHONE
        // permission is checked before this method is reached.
        intent.setAction("android.intent.action.CALL");
        intent.setData(Uri.parse("tel:4000000000"));
        startActivity(intent);
    }
    //得到授权的结果集
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, which covers the single-permission requests 111,
        // 122 and 123. For request 100 with two permissions, a granted first result matches no
        // case and does nothing.
        if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            switch (requestCode){
                case 111:
                    CallPhone();
                    break;
                case 122:
                    openCamera();
                    break;
                // Both camera (122) and storage (123) grants re-enter openCamera, which checks
                // storage again before it starts the scanner.
                case 123:
                    openCamera();
                    break;
            }
        }else {
            Toast.makeText(MainActivity.this,"授权失败！",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        // The location listener is paused here and started again in onResume, so location
        // callbacks stop while the screen is not in the foreground.
        myLocation.pauseListener();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        myLocation.startListener(MylocationListener);

        // The profile views are refreshed on return from another screen, so changes to UserBean
        // made elsewhere, such as on the edit screen, show in the drawer.
        RequestOptions option=RequestOptions.circleCropTransform();
        Glide.with(this).load(UserBean.getUserBean().getHeadimg()).apply(option).into(iv_heard);
        tv_name.setText(UserBean.getUserBean().getUsername());
        if (UserBean.getUserBean().getSex().equals("2")) {
            iv_sex.setImageResource(R.drawable.iv_woman);
        } else {
            iv_sex.setImageResource(R.drawable.iv_man);
        }
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        myLocation.startListener(MylocationListener);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then the popup, and only after both are closed does it
        // leave the activity.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // This matches the registerReceiver call in register(), made during onCreate.
        unregisterReceiver(receiver);
        // popwindow关闭
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        myLocation.stopLocation();
        mBaiduMap.setMyLocationEnabled(false);
        // The order matters: the location layer is turned off and the descriptor released before
        // mMapView.onDestroy(), and the reference is then set to null.
        bitmapDescriptor.recycle();
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroy();
    }
    /**
     * Cache of fence polygons, one inner list of points per fence, filled by the parking-tab
     * request and redrawn from memory on later switches.
     */
    private List<List<LatLng>> list = new ArrayList<List<LatLng>>();
    private void initCar() {
        HttpUtils.post(this, Urls.getAllVehicke, new HttpUtils.callback() {
            @Override
            public void result(String json) {
                System.out.println("car:"+json);
                try {
                    JSONObject object = new JSONObject(json);
                    JSONArray array = object.getJSONArray("resultData");
                    // Each vehicle is both cached in latlngs and drawn at once, so the car tab can
                    // later redraw without another request.
                    for(int i=0;i<array.length();i++){
                        JSONObject data = array.getJSONObject(i);
                        String vehicleid = data.getString("vehicleid");
                        String lat = data.getString("latitude");
                        String lon = data.getString("longitude");
                        LatLng ll = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
                        latlngs.add(ll);
                        addMark(ll);
                    }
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
    // 绘制电子围栏区域
    private void canvasMap(List<LatLng> pts) {
        // Red outline 5 wide with a transparent fill, so the map stays visible inside the fence.
        OverlayOptions polygonOption = new PolygonOptions()
                .points(pts).stroke(new Stroke(5, Color.RED))
                .fillColor(Color.TRANSPARENT);
        // Only the zoom is set, so the map keeps its current centre. The zoom is reapplied for
        // every polygon drawn.
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.zoom(16.0f);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        mBaiduMap.addOverlay(polygonOption);
    }
    private void addMark(LatLng point){
        // A new descriptor is built from the car drawable for each marker.
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_car);
        final OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
        mBaiduMap.addOverlay(option);
    }
    //清空地图
    private void clearMap(){
        mBaiduMap.clear();
    }
    /**
     * 获取实例
     */
    private void getPopupWindowInstance() {
        Log.d(TAG, "getPopupWindowInstance: ");
        // The first call creates the window. Later calls only dismiss the existing one so the
        // caller can show it again, and the same window and its button listeners are reused.
        if (null != mPopupWindow) {
            mPopupWindow.dismiss();
        } else {
            initPopupWindow();
        }
    }

    /**
     * 创建popupWindow
     */
    private void initPopupWindow() {
        // 获取自定义布局文件pop_layout.xml的视图
        View popupView = LayoutInflater.from(this).inflate(
                R.layout.pop_layout, null);
        // 创建PopupWindow实例，宽度铺满，高度自适应
        mPopupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The fault and phone buttons live in the popup, not the activity layout, so they are
        // looked up in popupView and share the activity's click handler.
        btn_fault = (ImageButton) popupView.findViewById(R.id.btn_fault);
        btn_phone = (ImageButton) popupView.findViewById(R.id.btn_phone);
        btn_fault.setOnClickListener(this);
        btn_phone.setOnClickListener(this);
        // 点击其他地方消失
        mPopupWindow.setOutsideTouchable(true);
        //不获取焦点
        mPopupWindow.setFocusable(false);
        // 设置背景
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    }
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The UI change is posted with runOnUiThread; it only makes the new-message dot
            // visible, and does not touch the saved haveNew preference.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iv_new.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    //注册广播接收者
    private void register(){
        IntentFilter filter= new IntentFilter();
        // Only broadcasts with this custom action reach the receiver, and each one shows the
        // new-message dot.
        filter.addAction("com.new.message");
        registerReceiver(receiver,filter);
    }
}
