/*
 * Platform service entry that may sit under a parent, with level, key, name, logo, intro, link,
 * status and related ids.
 */
package com.renlario.hyapp.model;

/**
 * 平台服务实体模型
 */
public class PlatformService extends BaseModel{
    public PlatformService parent;
    public int level;
    public String key;
    public String name;
    public String logo;
    public String intro;
    public String link;
    public String status;
    public String fortype;
    public String subids;
}
