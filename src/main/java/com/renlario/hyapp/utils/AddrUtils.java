/*
 * Names a route's ends by the broadest administrative level where they differ, and tests whether
 * the two ends lie in different countries.
 */
package com.renlario.hyapp.utils;

import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.Area;

public class AddrUtils {

    /**
     * Returns the first non-null argument, or null when all are null or none are given.
     */
    public static Area firstOfArea(Area... areas) {
        for(Area a : areas) {
            if (a != null)
                return a;
        }
        return null;
    }

    /**
     * Checks country, province, city, then county, returning the departure's name at the first
     * level that is non-empty and differs; same country and province but another city returns the
     * city. A null destination returns the country name; with no difference, the names go to
     * StrUtils.firstOf from county upward.
     */
    public static String getDepartureTitle(Address departure, Address destination) {
        if(departure == null)
            return null;
        if(destination == null)
            return departure.country_name;

        if(!StrUtils.isEmpty(departure.country_name) &&
                !StrUtils.isEqual(departure.country_name, destination.country_name))
            return departure.country_name;

        if(!StrUtils.isEmpty(departure.province_name) &&
                !StrUtils.isEqual(departure.province_name, destination.province_name))
            return departure.province_name;

        if(!StrUtils.isEmpty(departure.city_name) &&
                !StrUtils.isEqual(departure.city_name, destination.city_name))
            return departure.city_name;

        if(!StrUtils.isEmpty(departure.county_name) &&
                !StrUtils.isEqual(departure.county_name, destination.county_name))
            return departure.county_name;

        return StrUtils.firstOf(departure.county_name, departure.city_name,
                departure.province_name, departure.country_name);
    }

    /**
     * Swaps the arguments, so the destination is named at its first differing level.
     */
    public static String getDestinationTitle(Address departure, Address destination) {
        return getDepartureTitle(destination, departure);
    }

    /**
     * Compares country ids, not names; a missing address or country counts as not cross-border.
     */
    public static boolean isCrossBorder(Address departure, Address destination) {
        if(departure == null || destination == null)
            return false;

        return departure.country != null && destination.country != null && departure.country.id  != destination.country.id;
    }

}
