package com.renlario.hyapp.model;

// 申请货主
public class Shipper extends CheckableModel {

    /**
     * Values for shippertype, which starts as TYPE_PERSONAL rather than TYPE_OTHER.
     */
    public static final int TYPE_OTHER=0;
    public static final int TYPE_PERSONAL=1; //车主认证
    public static final int TYPE_GROUP=2;   //其他团体认证，登记资料

    // 0 未定义 1 个人 2 团队
    public int shippertype = TYPE_PERSONAL;

    // 联系人
    public String name;

    // 地址
    public String address;

    // 证件号
    public String certificateno;

    // 证件照
    public String certificateimg;

    // 用户
    public User user;
}
