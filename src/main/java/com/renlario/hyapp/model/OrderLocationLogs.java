/*
 * Order track payload: the order, an address and its logged positions.
 */
package com.renlario.hyapp.model;

import java.util.List;

public class OrderLocationLogs {
    public DeliveryOrder order;
    public Address address;
    public List<LocationLog> items;
}
