/*
 * Holds an address at five area levels: country, province, city, county and town. Each level is
 * kept both as an Area object and as flat id and name fields, alongside the street text, a cached
 * areatext and coordinates. genNames makes the two forms agree level by level and rebuilds
 * areatext from the names. getSimpleAddress calls genNames first, so getLastArea can use levels
 * that were known only by id. getDetailAddress only concatenates, so it shows whatever areatext
 * last held.
 */
package com.renlario.hyapp.model;

import com.renlario.hyapp.utils.StrUtils;

/**
 * 物流订单等处理详细地址
 */
public class Address extends BaseModel {
    public Area country;
    public long country_id;
    public String country_name;

    public Area province;
    public long province_id;
    public String province_name;

    public Area city;
    public long city_id;
    public String city_name;

    public Area county;
    public long county_id;
    public String county_name;

    public Area town;
    public long town_id;
    public String town_name;

    public String address;
    public String areatext;
    public double longitude;
    public double latitude;

    /**
     * 获取详细地址，由地区文字与地址组成
     */
    public String getDetailAddress() {
        // Null parts become empty strings, so a null areatext with address "Tianfu Ave" gives just
        // "Tianfu Ave".
        return (areatext != null ? areatext : "")
                + (address != null ? address : "");
    }

    /**
     * At each level the Area object wins: when present, its id and name overwrite the flat fields.
     * Otherwise an id above zero builds a new Area from the flat fields, and an id of zero or less
     * leaves the level empty. Town is synced here but is not part of areatext.
     */
    public String genNames() {
        if(country != null){
            country_id = country.id;
            country_name = country.name;
        }else if(country_id > 0){
            country = new Area();
            country.id = country_id;
            country.name = country_name;
        }

        if(province != null){
            province_id = province.id;
            province_name = province.name;
        }else if(province_id > 0){
            province = new Area();
            province.id = province_id;
            province.name = province_name;
        }

        if(city != null){
            city_id = city.id;
            city_name = city.name;
        }else if(city_id > 0){
            city = new Area();
            city.id = city_id;
            city.name = city_name;
        }

        if(county != null){
            county_id = county.id;
            county_name = county.name;
        }else if(county_id > 0){
            county = new Area();
            county.id = county_id;
            county.name = county_name;
        }

        if(town != null){
            town_id = town.id;
            town_name = town.name;
        }else if(town_id > 0){
            town = new Area();
            town.id = town_id;
            town.name = town_name;
        }

        // Overwrites the cached areatext from the first four names; how null names are joined is
        // up to StrUtils.join.
        areatext = StrUtils.join(country_name, province_name, city_name, county_name);
        return areatext;
    }

    /**
     * 获取地址最后一截Area，优先取区，再取市，再取省，最后取国家
     */
    public Area getLastArea(){
        // Checked from most specific to least; town is not consulted, so an address with only a
        // town returns null.
        Area[] areas = new Area[]{county, city, province, country};
        for(Area area : areas)
            if(area != null)
                return area;
        return null;
    }

    /**
     * 获取简单地址，如四川省成都市高新区天府大道，则简单地址为高新区天府大道
     */
    public String getSimpleAddress(){
        // Runs first so that levels held only as ids become Area objects; it also rewrites
        // areatext as a side effect.
        genNames();
        Area area = getLastArea();
        return (area != null ? area.name : "") + (address != null ? address : "");
    }
}
