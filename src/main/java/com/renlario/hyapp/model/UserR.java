/*
 * Fixes the reply payload to one User so Gson can parse it.
 */
package com.renlario.hyapp.model;

public class UserR extends Response<User> {
}
