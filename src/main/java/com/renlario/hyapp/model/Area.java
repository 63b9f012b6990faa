/*
 * Area record used for each Address level, with a name and a numeric level.
 */
package com.renlario.hyapp.model;

public class Area extends BaseModel {
    public String key;
    public String code;
    public String name;
    public String image;
    public int level;
}
