package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * Response bodies keyed by URL (or another request key), each kept for timeout milliseconds.
 * Nothing is cached while enabled or useCache is off or testMode is on.
 */
class ResponseCache {
    public static boolean enabled = true;
    public static boolean useCache = true;
    public static boolean testMode = false;
    public static boolean debug = false;
    public static boolean verbose = false;
    public static int timeout = 10000;
    private static HashMap bodies = new HashMap();
    private static HashMap times = new HashMap();

    private static boolean isOn() {
        return enabled && useCache && !testMode;
    }

    /**
     * Returns null on a miss, for an expired entry, or when caching is off.
     */
    public static synchronized String get(String key) {
        if (!isOn())
            return null;
        Long time = (Long) times.get(key);
        if (time == null)
            return null;
        if (System.currentTimeMillis() - time.longValue() > timeout) {
            bodies.remove(key);
            times.remove(key);
            return null;
        }
        if (debug || verbose)
            System.out.println("[ResponseCache] hit " + key);
        return (String) bodies.get(key);
    }

    public static synchronized void put(String key, String body) {
        if (!isOn())
            return;
        bodies.put(key, body);
        times.put(key, Long.valueOf(System.currentTimeMillis()));
        if (debug || verbose)
            System.out.println("[ResponseCache] put " + key);
    }

    public static synchronized void clear() {
        bodies.clear();
        times.clear();
    }

    /**
     * "<on>:<ttl ms>", for example "1:10000" turns caching on with a 10 s lifetime.
     */
    public static void configure(String config) {
        String[] parts = config.split(":");
        enabled = parts[0].equals("1");
        timeout = Integer.parseInt(parts[1]);
    }
}
