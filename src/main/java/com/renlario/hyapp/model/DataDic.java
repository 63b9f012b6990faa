/*
 * Dictionary entry with a key, a display value and optional nested child entries.
 */
package com.renlario.hyapp.model;

import java.util.List;

public class DataDic extends BaseModel {
    public String key;
    public String value;
    public List<DataDic> children;
}
