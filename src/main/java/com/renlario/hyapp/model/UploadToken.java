package com.renlario.hyapp.model;

public class UploadToken {

    //"http://up-z2.qiniu.com"       //上传路径
    public String action;

    //"token"    //上传的token
    public String token;

}
