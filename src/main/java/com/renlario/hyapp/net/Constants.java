/*
 * Holds the server base address and default page size; the address starts from the hyapp.serUrl
 * system property or the built-in default, can be replaced at runtime, and getApiUrl appends /api/
 * to it.
 */
package com.renlario.hyapp.net;

public class Constants {

    public static final String RelSerUrl ="https://www.freight-app.example";//线上地址

    public static final int DefaultPageSize = 10;

    public static final String[] SerUrls = new String[]{
            RelSerUrl
    };

    private static String SerUrl = System.getProperty("hyapp.serUrl", RelSerUrl);

    public static String getSerUrl() {
        return SerUrl;
    }

    public static void setSerUrl(String newUrl) {
        SerUrl = newUrl;
    }

    public static String getApiUrl() {
        return getSerUrl() + "/api/";
    }

    /**
     * True when the current base address contains the text 172.16.
     */
    public static boolean isDebugServer() {
        return SerUrl != null && SerUrl.contains("172.16");
    }
}
