package com.renlario.hyapp.model;

import java.util.List;

/**
 * 数组模型，提供给服务接口组装返回，public long total，	总记录数
 * public long start，	开始记录序号
 * public List<T> items，	数组记录
 */
public class Array<T> {
    /**
     * items holds one slice beginning at start, so total can exceed its size.
     */
    public long total;
    public long start;
    public List<T> items;
}
