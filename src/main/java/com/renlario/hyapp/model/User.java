/*
 * Holds the signed-in user's profile, counters and linked driver and shipper records, with helpers
 * for login state, display name, unread badge text and approved roles.
 */
package com.renlario.hyapp.model;

import com.renlario.hyapp.utils.StrUtils;

import java.util.List;

public class User extends BaseModel {

    public User() {
    }

    // 用户名
    public String username;

    // 显示名
    public String name;

    // 手机
    public String phone ;

    // 已验证码
    public String code ;

    // 邮箱
    public String email ;

    // 图标
    public String icon ;

    // 应用口令
    public String token = null;

    public double credit;//信用

    //点击量
    public double score;

    public double money;//账户余额

    // 是否关注

    public boolean isfollowed;

    public int goodcount = 0;
    public int normalcount = 0;
    public int badcount = 0;

    public int msgcount = 0;

    /**
     * Login depends on the username alone, so a user holding only a token counts as logged out.
     */
    public boolean isLogined()
    {
        return (this.username != null) && this.username.length()>0;
    }

    /**
     * Falls back from name to username to phone, skipping values StrUtils treats as null or empty,
     * and returns null when phone is null too.
     */
    public String getShowName() {
        if ( !StrUtils.isNullOrEmpty(this.name)) {
            return this.name;
        }

        if ( !StrUtils.isNullOrEmpty(this.username)) {
            return this.username;
        }

        return this.phone;
    }

    /**
     * Caps the badge text: 12 gives 9+, while 3 gives 3.
     */
    public String getMsgText() {
        if ( msgcount > 9) {
            return "9+";
        } else {
            return msgcount + "";
        }
    }

    public List<Menu> menus;

    // 设置关联外键
    public Shipper shipper;

    // 设置关联外键
    public Driver driver;

    /**
     * Requires an approved record, not just a linked one.
     */
    public boolean isDriver() {
        return this.driver != null && this.driver.isApproved();
    }

    public boolean isShipper() {
        return this.shipper != null && this.shipper.isApproved();
    }
}
