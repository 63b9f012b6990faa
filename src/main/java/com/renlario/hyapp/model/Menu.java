/*
 * Menu entry with a display name, a target url and an icon.
 */
package com.renlario.hyapp.model;

public class Menu {
    public String name;
    public String url;
    public String icon;
}
