/*
 * Model that adds a token string to the base fields.
 */
package com.renlario.hyapp.model;

public class ClientInfo extends BaseModel {
    public String token;
}
