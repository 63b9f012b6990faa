/*
 * Fixes the reply payload to one UploadToken so Gson can parse it.
 */
package com.renlario.hyapp.model;

public class UploadTokenR extends Response<UploadToken> {
}
