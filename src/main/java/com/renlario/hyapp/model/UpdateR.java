/*
 * Fixes the reply payload to one Update so Gson can parse update checks.
 */
package com.renlario.hyapp.model;

public class UpdateR extends Response<Update> {
}
