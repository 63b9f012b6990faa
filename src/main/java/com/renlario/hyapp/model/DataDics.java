/*
 * Groups DataDic lists by category: car type, goods unit, goods type, currency, bank type and bank
 * card type.
 */
package com.renlario.hyapp.model;

import java.util.List;

public class DataDics {
    public List<DataDic> cartype;
    public List<DataDic> goodsunit;
    public List<DataDic> goodstype;
    public List<DataDic> currency;

    public List<DataDic> banktype;

    public List<DataDic> bankcardtype;
}
