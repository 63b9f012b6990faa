/*
 * Response whose payload is the home screen IndexData.
 */
package com.renlario.hyapp.model;

public class IndexDataR extends Response<IndexData> {
}
