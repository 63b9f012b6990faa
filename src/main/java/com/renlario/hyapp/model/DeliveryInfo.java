/*
 * Freight listing covering route, goods, vehicle needs, contacts, pricing, invoicing options,
 * bids, and the viewer's own bid and orders. Its getters turn nested objects into display strings
 * and use empty strings when a nested DataDic or User is null. Both route titles go through
 * AddrUtils with the departure and destination passed together, so each title can depend on the
 * other end.
 */
package com.renlario.hyapp.model;

import com.renlario.hyapp.utils.AddrUtils;
import com.renlario.hyapp.utils.StrUtils;

import java.util.List;

/**
 * 货源信息
 */
public class DeliveryInfo extends BaseModel{
    /**
     * Listing status values: -2 for canceled and 1000 for finished.
     */
    public static final int STATUS_CANCELED = -2;
    public static final int STATUS_FINISHED = 1000;

    public String infonum;
    public int pricetype;
    public double price;
    public boolean iscrossborder;
    public DateTime startdate;
    public DateTime unloaddate;

    public Address departure;
    public Address destination;

    public String goods;
    public DataDic goodstype;
    public double quantity;
    public DataDic unit;
    public double residue;
    public int settletype;

    public DataDic worthcurrency;
    public double goodsworth;
    public boolean requirerawform;

    public DataDic cartype;
    public DataDic carlen;
    public String specification;
    public String invoicetype;
    public String invoicetitle;
    public boolean requireinvoice;
    public boolean requiredeclare;
    public boolean isinsurance;
    public boolean isinfofee;

    public String loader;
    public String loadercontact;
    public String receiver;
    public String receivercontact;

    public String remark;
    public String images;
    public User shipperuser;
    public String domain;

    public Payment payment;

    public int status;

    public int bidscount;
    public List<InfoBid> bids;

    public List<DeliveryOrder> myorders;

    public InfoBid mybid;
    /**
     * takeable starts true while finishable and istemplate start false.
     */
    public boolean takeable = true;
    public boolean finishable;
    public boolean istemplate;

    /**
     * Inner class holding the fee totals: the total, the amount paid and the amount unpaid.
     */
    public class Payment{
        public double totalfee;
        public double paidfee;
        public double unpaidfee;
    }

    public String getDepartureTitle(){
        return AddrUtils.getDepartureTitle(departure, destination);
    }

    public String getDestinationTitle(){
        return AddrUtils.getDestinationTitle(departure, destination);
    }

    public String getGoodsInfo(){
        // The quantity part appears only when quantity is above 0, so goods "Coal" with quantity 0
        // gives "Coal" once trim removes the trailing space.
        return (goods + " " + (quantity > 0 ? StrUtils.autoFloat(quantity) + (unit != null ? unit.value : "") : "")).trim();
    }

    public String getCarRequire(){
        // Either part may be empty; trim drops the stray space, so with only cartype "Van" the
        // result is "Van".
        return ((cartype != null ? cartype.value : "") + " " + (carlen != null ? carlen.value : "")).trim();
    }

    public String getShipperText(){
        return shipperuser != null ? shipperuser.getShowName() : "";
    }

    public String getShipperIcon(){
        return shipperuser != null ? shipperuser.icon : "";
    }

    public String getLoadTime(){
        return startdate != null ? startdate.date : "";
    }

    /**
     * Only pricetype 1 marks a bidding listing; every other value is fixed price.
     */
    public boolean isBid(){
        return pricetype == 1;
    }

    public String getFirstImage(){
        // Splits the images string on ';' with StrUtils.tripSplit and returns the first entry, or
        // null when nothing comes back.
        String[] images = StrUtils.tripSplit(this.images, ";");
        return images.length > 0 ? images[0] : null;
    }
}
