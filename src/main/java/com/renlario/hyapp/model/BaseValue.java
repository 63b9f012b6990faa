/*
 * Records one numeric change as before, delta and after values. getFlagValue prefixes a positive
 * delta with "+", so 5.0 gives "+5.0", while -3.0 and 0.0 print unchanged.
 */
package com.renlario.hyapp.model;

/**
 * 数值变动记录基础模型
 */
public class BaseValue extends BaseModel {
    public String model;
    public String objid;
    public double before;
    public double value;
    public double after;
    public String reason;
    public int platform;
    public String platform_text;

    public String getFlagValue() {
        return (value > 0 ? "+" : "") + value;
    }
}
