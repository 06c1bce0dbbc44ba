/*
 * One shared instance, created when the class loads, wraps a HashMap from string keys to any
 * object. The private constructor leaves getStore as the only way to reach it, and every other
 * method passes straight through to that map.
 */
package com.raltaro.api.utils.gbm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GBMObjectStore {

    private static GBMObjectStore singleton = new GBMObjectStore();
    private Map<String, Object> objectStore = new HashMap<String, Object>();


    private GBMObjectStore() {
    }


    public static GBMObjectStore getStore() {
        return GBMObjectStore.singleton;
    }


    public Object put(String key, Object object) {
        return objectStore.put(key, object);
    }

    public Object get(String key) {
        return objectStore.get(key);
    }

    /**
     * Both this and getKeys return live views of the map, so removing through them removes from
     * the store.
     */
    public Set<Map.Entry<String, Object>> getStoreMap() {
        return objectStore.entrySet();
    }

    public Set<String> getKeys() {
        return objectStore.keySet();
    }

    public Object remove(String key) {
        return objectStore.remove(key);
    }

    public boolean containsKey(String key) {
        return objectStore.containsKey(key);
    }
}
