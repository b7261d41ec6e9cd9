package com.pelvivia.xy.main.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plist &lt;dict&gt;: its keys in file order, each to a Dict or a PListString.
 */
public class Dict extends PListObject {
    private final Map<String, PListObject> configMap = new LinkedHashMap<String, PListObject>();

    public Map<String, PListObject> getConfigMap() {
        return configMap;
    }

    public void put(String key, PListObject value) {
        configMap.put(key, value);
    }

    /**
     * The string stored under key, or null when the key is absent.
     */
    public PListString getConfiguration(String key) {
        return (PListString) configMap.get(key);
    }
}
