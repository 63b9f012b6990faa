/*
 * Driver and vehicle profile under review, taking status and isApproved from CheckableModel. It
 * holds identity and license documents for a person or a company, vehicle type and length, and
 * usual route ends as both Area and Address. It also holds a position and a star rating. getText
 * builds a one-line summary from the localized driver type and the vehicle type and length, joined
 * by spaces through StrUtils.joinWith.
 */
package com.renlario.hyapp.model;

import com.renlario.hyapp.R;
import com.renlario.hyapp.activity.BaseActivity;
import com.renlario.hyapp.utils.StrUtils;

/**
 * 司机及车辆信息
 */
public class Driver extends CheckableModel{
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_PERSONAL = 1;
    public static final int TYPE_GROUP = 2;

    public int drivertype;
    public String name;
    public String phone;
    public String address;
    public String carlicense;
    public String vehiclelicenseimg;
    public DataDic cartype;
    public DataDic carlen;
    public DateTime insurancedue;
    public String insuranceimg;
    public int years;
    public DateTime setupdate;
    public String drivinglicenceimg;
    public String drivinglicenceno;

    public Area linedep;
    public Address linedepaddress;
    public Area linedes;
    public Address linedesaddress;
    public double longitude;
    public double latitude;
    public String authorizationimg;
    public String corplicense;
    public String corplicenseimg;
    public String legalperson;
    public String legalpersonidcard;
    public String legalpersonidcardimg;
    public DateTime issuedate;

    public double star;

    public String gascard;
    public String tirlicenseimg;
    public String idcardimg;
    public String idcardno;

    public User user;

    public String getDriverTypeText(){
        // Requires a current activity. Any other type, TYPE_OTHER included, shows the "other"
        // text.
        return drivertype == TYPE_PERSONAL ? BaseActivity.getCurActivity().getString(R.string.drivertype_person) :
                (drivertype == TYPE_GROUP ? BaseActivity.getCurActivity().getString(R.string.drivertype_group) : BaseActivity.getCurActivity().getString(R.string.drivertype_other));
    }

    public String getText(){
        // Needs a current activity through getDriverTypeText; a missing cartype or carlen is
        // passed to joinWith as null.
        return StrUtils.joinWith(" ", getDriverTypeText(), cartype != null ? cartype.value : null, carlen != null ? carlen.value : null);
    }
}
