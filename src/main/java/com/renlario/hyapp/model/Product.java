/*
 * Plain field holder for one product entry, with no behavior of its own.
 */
package com.renlario.hyapp.model;

public class Product {
    public long id;
    public String name;
    public String image;
    public String url;
}
