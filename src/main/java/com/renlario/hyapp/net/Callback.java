/*
 * Receives a parsed reply or null; on network failure, returning true suppresses RequestContext's
 * error toast.
 */
package com.renlario.hyapp.net;

public abstract class Callback<T> {

    public abstract boolean callback(T response);
}
