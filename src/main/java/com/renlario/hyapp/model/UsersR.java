/*
 * Fixes the reply payload to an Array of User for list replies.
 */
package com.renlario.hyapp.model;

public class UsersR extends Response<Array<User>> {
}
