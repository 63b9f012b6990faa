/*
 * Home banner with an image and a link. Two banners are equal when they are the same object or
 * when both url and img match by StrUtils.isEqual.
 */
package com.renlario.hyapp.model;

import com.renlario.hyapp.utils.StrUtils;

public class Banner extends BaseModel {
    public String img;
    public String url;

    @Override
    public boolean equals(Object o) {
        if(o instanceof Banner){
            Banner banner = (Banner) o;
            return this == banner || (StrUtils.isEqual(url, banner.url) && StrUtils.isEqual(img, banner.img));
        } else
            return false;
    }
}
