package com.renlario.hyapp.model;

// 平台收费订单
public class ServiceOrder extends BaseModel {

    /**
     * status holds the digits "0" to "2" as strings, so compare with equals, not as numbers.
     */
    public ServiceOrder() {

    }

    //平台服务类型
    //PlatformService
    public PlatformService type;

    //订单编号
    public String ordernum;

    // 0 已申请等待处理
    // 1 正在处理中
    // 2 处理完成
    public String status;

    // 结果
    public String result;

    // 用户
    public User user;

    //受理时间
    public DateTime accepted;

    //确认时间
    public DateTime confirmed;

    //完成时间
    public DateTime handled;

    //结算时间
    public DateTime settled;

    public String settletype;

    //结算金额
    public double paymentvalue;

    //交易金额=加上手续费
    public double totalcharge;


    //关联下的送货单
    public DeliveryOrder deliveryorder;
}
