/*
 * Vehicle record with license, position, insurance due date, owner, type and length entries, and
 * its assigned Driver.
 */
package com.renlario.hyapp.model;

public class Car extends BaseModel {
    public String license;
    public double latitude;
    public double longitude;
    public String address;
    public DateTime insurancedue;
    public User owner;
    public DataDic cartype;
    public DataDic carlen;
    public Driver driver;
}
