/*
 * Home screen payload: platform config plus lists of listings, orders, news, drivers and two
 * product groups.
 */
package com.renlario.hyapp.model;

import java.util.List;

public class IndexData {
    public PlatformConfig platformconfig;

    public List<DeliveryInfo> deliveryinfos;
    public List<DeliveryOrder> deliveryorders;
    public List<News> newslist;
    public List<Driver> drivers;
    public List<Product> nanyaproducts;
    public List<Product> chinaproducts;
}
