/*
 * Bank card with its number, two DataDic classifications and an icon that starts as a fixed image
 * URL.
 */
package com.renlario.hyapp.model;

public class BankCard extends BaseModel {
    public String cardno;
    public String icon = "http://images.cardicons.example/upload/file/201612/20161222231155_11.png";
    public DataDic bankcardtype;
    public DataDic banktype;
}
