/*
 * Generic reply envelope where code 0 means success, msg carries server text and data the payload.
 */
package com.renlario.hyapp.model;

public class Response<T> {
    public int code;
    public String msg;
    public T data;

    public boolean isSuccess() {
        return this.code == 0;
    }
    public String getMessage() {
        return this.msg;
    }

}
