/*
 * Holds the logged-in user in one process-wide instance. LoginActivity fills it, UserInfoActivity
 * edits the name and sex, and requests send its id as "uid".
 */
package com.bean;

/**
 * 当前登录用户, filled by the login.
 */
public class UserBean {
    private static UserBean userBean;
    /**
     * Null until login fills it; a request sent before then carries "uid=null" because HttpUtils
     * encodes values through String.valueOf.
     */
    private String id;
    private String tel;
    private String username;
    private String sex;
    private String headimg;

    public static UserBean getUserBean() {
        if (userBean == null) {
            userBean = new UserBean();
        }
        return userBean;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getHeadimg() {
        return headimg;
    }

    public void setHeadimg(String headimg) {
        this.headimg = headimg;
    }
}
