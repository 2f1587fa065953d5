/*
 * Holds the open order in one process-wide instance, so screens share it without passing it in
 * intents. Its fields are plain strings copied from the back end's reply. They keep their values
 * until a setter overwrites them, since nothing here resets them.
 */
package com.bean;

import java.io.Serializable;

/**
 * 当前订单: the user's open order (paytype "0" riding, "2" unpaid), as the back end gave it.
 */
public class OrderBean implements Serializable {
    /**
     * Lazy single instance; being Serializable, it can still be put into an intent, but the
     * deserialized copy is a separate object from this one.
     */
    private static OrderBean orderBean;
    /**
     * Defaults to false on a fresh instance until setOrder runs.
     */
    private boolean order;
    private String paytype;
    private String id;
    private String starttime;
    private String price;
    private String endtimee;
    private String orderid;
    private String time;
    private String trip;
    private String uid;
    private String vehicleid;

    public static OrderBean getOrderBean() {
        if (orderBean == null) {
            orderBean = new OrderBean();
        }
        return orderBean;
    }

    public boolean isOrder() {
        return order;
    }

    public void setOrder(boolean order) {
        this.order = order;
    }

    public String getPaytype() {
        return paytype;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setEndtimee(String endtimee) {
        this.endtimee = endtimee;
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTrip(String trip) {
        this.trip = trip;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getVehicleid() {
        return vehicleid;
    }

    public void setVehicleid(String vehicleid) {
        this.vehicleid = vehicleid;
    }
}
