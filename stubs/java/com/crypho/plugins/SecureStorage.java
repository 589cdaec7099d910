/*
 * Stand-in (stubs/) for the secure-storage Cordova plug-in that the web app uses to keep its
 * tokens. The published plug-in keeps these members private and per instance, and needs the
 * device's AndroidKeyStore; this small replacement has only what CustomInterceptor calls.
 */
package com.crypho.plugins;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecureStorage {

    /** The app's package name; the key aliases are derived from it. */
    public static String INIT_PACKAGENAME;

    /** The storage of each service name. */
    public static final Map<String, SharedPreferencesHandler> SERVICE_STORAGE = new ConcurrentHashMap<>();

    /** The key alias that a service's values are wrapped with. */
    public static String service2alias(String service) {
        return INIT_PACKAGENAME + "." + service;
    }

    /** The storage registered for service, or null. */
    public static SharedPreferencesHandler getStorage(String service) {
        return SERVICE_STORAGE.get(service);
    }
}
