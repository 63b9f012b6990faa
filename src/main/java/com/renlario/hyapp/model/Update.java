/*
 * Holds an offered app update's download address, version, tag and explanation text.
 */
package com.renlario.hyapp.model;

public class Update extends BaseModel {

    public String downloadurl;
    public String version;
    public String tag;
    public String explain;
}
