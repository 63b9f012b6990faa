package com.renlario.hyapp.model;

public class UpFile
{
    public String name;    //表单名称
    public String filename;    //文件保存名字
    public String url;   //文件路径
    public String file;//本机上要上传的文件
    public long size;   //文件大小
}
