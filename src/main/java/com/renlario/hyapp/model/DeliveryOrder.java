/*
 * Freight order that moves through numbered status stages. It carries stage timestamps, route,
 * goods, loaded and unloaded quantities, money totals, comments from both sides, a carriage-change
 * history and pending change applications. STATUS_MAP links each status constant to a string
 * resource. getStatusTextId falls back to 0 for any unmapped code, and getStatusText resolves the
 * id through the current activity. The boolean permission flags start false, and
 * isTotalcarriageEditable simply reads editable.
 */
package com.renlario.hyapp.model;

import com.renlario.hyapp.R;
import com.renlario.hyapp.activity.BaseActivity;
import com.renlario.hyapp.utils.AddrUtils;
import com.renlario.hyapp.utils.StrUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 物流订单
 */
public class DeliveryOrder extends BaseModel {
    /**
     * Values grow with each later stage, from 0 at creation through 10-step increments to 100 at
     * finish; canceled sits below all of them at -1.
     */
    public static final int STATUS_CANCELED = -1;
    public static final int STATUS_INIT = 0;
    public static final int STATUS_LOADED = 10;
    public static final int STATUS_DEPARTED = 20;
    public static final int STATUS_UNLOADED = 30;
    public static final int STATUS_DELIVERED = 40;
    public static final int STATUS_CONFIRMED = 50;
    public static final int STATUS_POSTED = 60;
    public static final int STATUS_RECEIPTED = 70;
    public static final int STATUS_SETTLED = 80;
    public static final int STATUS_FINISHED = 100;

    /**
     * Anonymous HashMap subclass filled in an instance initializer, mapping every status constant
     * above to its label resource id.
     */
    private static final Map<Integer, Integer> STATUS_MAP = new HashMap<Integer, Integer>(){
        {
            put(STATUS_CANCELED, R.string.canceled);
            put(STATUS_INIT, R.string.orderstatusinit);
            put(STATUS_LOADED, R.string.orderstatusloaded);
            put(STATUS_DEPARTED, R.string.orderstatusdeparted);
            put(STATUS_UNLOADED, R.string.orderstatusunloaded);
            put(STATUS_DELIVERED, R.string.orderstatusdelivered);
            put(STATUS_CONFIRMED, R.string.orderstatusconfirmed);
            put(STATUS_POSTED, R.string.orderstatusposted);
            put(STATUS_RECEIPTED, R.string.orderstatusreceipted);
            put(STATUS_SETTLED, R.string.orderstatussettled);
            put(STATUS_FINISHED, R.string.orderstatusfinished);
        }
    };

    public String domain;
    public String ordernum;

    public long info_id;
    public DeliveryInfo info;

    public int status;

    public DateTime departed;
    public DateTime unloaded;
    public DateTime delivered;
    public DateTime receipted;

    public Address departure;
    public Address destination;

    public String goods;
    public DataDic goodstype;
    public double quantity;
    public DataDic unit;

    public DateTime settled;
    public String receiver;
    public String receivercontact;

    public boolean requirerawform = true;
    public String remark;
    public Address address;
    public Comment shippercomment;
    public Comment drivercomment;

    public String deliverimgs;

    public double latitude;
    public double longitude;

    public double loadedquantity;
    public double unloadquantity;
    public double totalcarriage;
    public double paymentvalue;
    public double deductionvalue;
    public double settlementvalue;
    public double settleremain;

    public List<ServiceOrder> settles;
    public String loader;
    public String loadercontact;
    public User shipperuser;
    public User driveruser;

    public double price;

    public DateTime posted;
    public String delivercode;
    public String protocol;
    public DateTime confirmed;

    public DateTime loaded;
    public String loadimgs;

    public OrderApply driverapply;
    public OrderApply shipperapply;

    public double damage;

    public String getShipperIcon(){
        return shipperuser != null ? shipperuser.icon : "";
    }

    public String getDriverIcon(){
        return driveruser != null ? driveruser.icon : "";
    }

    public String getDepartureTitle(){
        return AddrUtils.getDepartureTitle(departure, destination);
    }

    public String getDestinationTitle(){
        return AddrUtils.getDestinationTitle(departure, destination);
    }

    public String getGoodsInfo(){
        // Unlike DeliveryInfo, the quantity is always appended and nothing is trimmed. With unit
        // null the result is goods, a space, then autoFloat of the quantity.
        return (goods + " " + (StrUtils.autoFloat(quantity) + (unit != null ? unit.value : "")));
    }

    public Integer getStatusTextId(){
        // An unmapped status, e.g. 15, finds no entry and yields 0.
        Integer textId = STATUS_MAP.get(status);
        return textId != null ? textId : 0;
    }

    public String getStatusText(){
        try {
            // Throws into the catch when there is no current activity or the id is 0, since no
            // resource has id 0. In both cases the method returns null instead of failing.
            return BaseActivity.getCurActivity().getResources().getString(getStatusTextId());
        } catch (Exception e){
            return null;
        }
    }

    public boolean isTotalcarriageEditable(){
        // The carriage total can be edited exactly when the order is editable.
        return editable;
    }

    /**
     * Rating from one party: text content and a star count.
     */
    public class Comment{
        public String content;
        public int star;
    }

    public List<TotalCarriageLog> totalcarriagelogs;

    /**
     * One entry in the history of carriage changes, with title, amount, time, status and remark.
     */
    public class TotalCarriageLog{
        public String title;
        public double totalcarriage;
        public DateTime created;
        public String status;
        public String remark;
    }

    public boolean editable = false;
    public boolean cancelable = false;

    /**
     * Change request from one party, e.g. applytype modifytotalcarriage with the proposed total
     * and a remark.
     */
    public class OrderApply{
        public static final String APPLYTYPE_MODIFYTOTALCARRIAGE = "modifytotalcarriage";

        public String applytype;
        public double totalcarriage;
        public String remark;
    }

    public boolean is_settlefinished = false;
    public boolean is_payfinished = false;
    public boolean commentable = false;

}
