package com.calretro.busquery.prepareData;

/**
 * URL schemes and the app server. A base URL set with setServer, for example
 * "http://127.0.0.1:8080/", takes the place of every scheme, so the host written after
 * urlScheme becomes the first path segment, and it is the app server as well. Outside the app
 * (the classes' own main methods) the system property busquery.server gives that base URL.
 */
public class ApiHost {
    private static String server = null;
    private static String[] hostKeys = null;
    private static int selectedHost = 0;

    static {
        setServer(System.getProperty("busquery.server"));
    }

    public static void setServer(String baseUrl) {
        if (baseUrl != null && !baseUrl.endsWith("/"))
            baseUrl = baseUrl + "/";
        server = baseUrl;
    }

    public static String getServer() {
        return server;
    }

    /**
     * 0 gives "http://", 1 gives "https://". With a server set, its base URL is returned instead.
     */
    public static String urlScheme(int type) {
        if (server != null)
            return server;
        if (type == 1)
            return "https://";
        return "http://";
    }

    /**
     * The app server without a trailing "/". Without a server set, the selected host key or else
     * the HttpUtil host is used.
     */
    public static String serverUrl() {
        if (server != null)
            return server.substring(0, server.length() - 1);
        if (hostKeys != null)
            return urlScheme(0) + hostKeys[selectedHost];
        return urlScheme(0) + HttpUtil.host;
    }

    public static void setKeys(String[] keys) {
        hostKeys = keys;
    }

    public static void selectHost(int index) {
        selectedHost = index;
    }
}
