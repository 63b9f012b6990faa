/*
 * Response whose payload is a bare BaseModel carrying only the common fields.
 */
package com.renlario.hyapp.model;

public class BaseR extends Response<BaseModel> {
}
