/*
 * Builds request parameters: paging fields as JSON or string maps, free-form key-value maps, and
 * values pulled from raw text by regular-expression capture groups.
 */
package com.renlario.hyapp.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renlario.hyapp.net.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 传参辅助类
 */
public class ParamUtils {
    public static JSONObject pageParam(int pageSize, int page) {
        return pageParam(pageSize, page, null);
    }

    /**
     * Writes pageSize and currentPage into the given object, changing the caller's instance, or
     * into a new one when null.
     */
    public static JSONObject pageParam(int pageSize, int page, JSONObject param) {
        if(param == null) {
            param = new JSONObject();
        }
        try {
            param.put("pageSize", pageSize);
            param.put("currentPage", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * keyValues must alternate key and value with even length; values are stringified, so null
     * becomes "null", and a repeated key keeps its last value.
     */
    public static Map<String, String> freeParam(Map<String, String> param,
                                                Object... keyValues) {
        if(param == null) {
            param = new HashMap<>();
        }
        for(int i = 0; i < keyValues.length; i += 2) {
            param.put((String)keyValues[i], "" + keyValues[i+1]);
        }
        return param;
    }

    /**
     * Each entry of exp names an output key and holds a regex string; keys whose regex finds no
     * match are logged and left out.
     */
    public static JSONObject parseRegexParam(String raw,
                               JsonObject exp) {
        JSONObject map = new JSONObject();
        for(Map.Entry<String, JsonElement> entry:
                exp.entrySet()) {
            try {
                map.put(entry.getKey(), valueOfRegex(raw, entry.getValue().getAsString()));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Returns group 1 of the first match, so raw id=42 with id=(\d+) gives 42; throws when nothing
     * matches or the regex has no group.
     */
    public static String valueOfRegex(String raw, String regex) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(raw);
        if(m.find() && m.groupCount() >= 1) {
            return m.group(1);
        } else {
            throw new RuntimeException("没有招到匹配的:" + regex + " @ " + raw);
        }
    }

    public static Map<String, String> pageParam(List<?> listOfData,
                                            boolean isReload) {
        return pageParam(listOfData, isReload, Constants.DefaultPageSize);
    }

    /**
     * Reload asks for page 1; otherwise the page after the loaded rows, rounding up: 23 rows at
     * size 10 give (23+9)/10 = 3, so page 4.
     */
    public static Map<String, String> pageParam(List<?> listOfData,
        boolean isReload, int pageSize) {
        int page = 1;
        if(!isReload) {
            int allCount = listOfData.size();
            int pagesOfData = (allCount + pageSize - 1) / pageSize;
            page = pagesOfData + 1;
        }
        return freeParam(null, "page", "" + page, "size", "" + pageSize);
    }
}
