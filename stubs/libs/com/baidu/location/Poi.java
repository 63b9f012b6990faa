// Stand-in for the Baidu location SDK: a point of interest near a fix (the stand-in reports none).
package com.baidu.location;

public class Poi {
    private String id;
    private String name;
    private double rank;

    public Poi(String id, String name, double rank) {
        this.id = id;
        this.name = name;
        this.rank = rank;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getRank() {
        return rank;
    }
}
