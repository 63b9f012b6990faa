/*
 * Common base holding an id, created and updated times, and an ordering value.
 */
package com.renlario.hyapp.model;

/**
 * 基础模型，其它模型继承自即可
 */
public class BaseModel {
    public long id;
    public DateTime created;
    public DateTime updated;
    public long ordering;
}
