/*
 * News item with an id, title, link url, icon and image.
 */
package com.renlario.hyapp.model;

public class News {
    public long id;
    public String title;
    public String url;
    public String icon;
    public String image;
}
