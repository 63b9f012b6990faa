/*
 * Bid by a user on a freight listing, linking the listing, the order that follows and the bidder.
 * Status 0 awaits confirmation, 1 is confirmed, -1 failed and -2 given up. pricestatus rates the
 * price from 0, low, to 2, high. Giving up and rejecting are both allowed only while the status is
 * 0.
 */
package com.renlario.hyapp.model;

public class InfoBid extends BaseModel {
    public static final int STATUS_UNCONFIRM = 0;
    public static final int STATUS_CONFIRMED = 1;
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_GIVEUP = -2;

    public static final int PRICESTATUS_LOW = 0;
    public static final int PRICESTATUS_NORMAL = 1;
    public static final int PRICESTATUS_HIGH = 2;

    public int pricetype;
    public double quantity;
    public double price;
    public int status;
    public long info_id;
    public DeliveryInfo info;
    public int times;
    public long order_id;
    public DeliveryOrder order;
    public long user_id;
    public User user;

    public int pricestatus;

    public boolean isGiveupAble(){
        return status == STATUS_UNCONFIRM;
    }

    public boolean isConfirmed(){
        return status == STATUS_CONFIRMED;
    }

    public boolean rejectAble() {
        return status == STATUS_UNCONFIRM;
    }
}
