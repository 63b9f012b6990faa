package com.renlario.hyapp.model;

public class PushMsg {
    public String type; //"user"   //推送用户或所有人
    public String key;   //推送key 空代表所有人
    public String value;     //value内容
}
