/*
 * Platform-wide settings: base URL, welcome screen image, duration and target, banners, quick
 * services, languages, dictionaries and option hint texts. It also holds switches for bidding, the
 * wallet and location reporting. Fields keep their starting values until set: welcometime 3,
 * bidpricetimes 0, bidable and moneyenable false, and locationperiod 60.
 */
package com.renlario.hyapp.model;

import java.util.List;

/**
 * 平台配置，在此模型中统一进行一二级分类梳理以优化使用
 */
public class PlatformConfig extends BaseModel{
    public String baseurl;

    public String welcomeimg;
    public int welcometime = 3;
    public String welcomegoto;

    /**
     * 首页banner图集
     */
    public Banner[] banners;
    public List<PlatformService> fastservices;
    /**
     * 语言配置，供国际化使用
     */
    public List<Lang> langs;
    /**
     * 数据字典集合，如期望车型，货物规格，币种等
     */
    public DataDics datadics;
    /**
     * 页面动态文字内容
     */
    public Texts texts;
    /**
     * 抢单次数
     */
    public int bidpricetimes = 0;
    /**
     * 全平台车辆数
     */
    public long carcount;
    /**
     * 是否允许抢标
     */
    public boolean bidable = false;

    /**
     * 是否启用钱包功能
     */
    public boolean moneyenable = false;

    /**
     * 司机定位频率(秒)
     */
    public long locationperiod = 60;

    /**
     * 各选项的提示文字
     */
    public class Texts {
        /**
         * One hint string per listing option, named after the matching DeliveryInfo boolean field.
         */
        public String isinfofee;
        public String requiredeclare;
        public String requireinvoice;
        public String isinsurance;
        public String requirerawform;
    }

    /**
     * Language choice: a key plus a display name.
     */
    public class Lang {
        public String key;
        public String name;
    }
}
