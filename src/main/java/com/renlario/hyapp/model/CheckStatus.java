/*
 * Review status codes: 0 unchecked, 10 approved and -1 rejected.
 */
package com.renlario.hyapp.model;

public class CheckStatus {
    public static final int STATUS_UNCHECK = 0;
    public static final int STATUS_APPROVED = 10;
    public static final int STATUS_REJECTED = -1;
}
