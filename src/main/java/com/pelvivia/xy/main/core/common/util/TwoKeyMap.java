/*
 * A two-level concurrent map that stores each value under key1, then key2, in an inner map created
 * on the first put for key1. Lookups return null whenever either level is missing. keys, getMap
 * and valuesOf return live views of the backing maps, while values2 copies into a new list.
 * Emptying an inner map through remove leaves it in place; only removeKey and clear drop inner
 * maps.
 */
package com.pelvivia.xy.main.core.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 双键key的map 适合键值均不为null
 *
 * @param <K1> 键1
 * @param <K2> 键2
 * @param <V>  值
 */
public class TwoKeyMap<K1, K2, V> {
    /**
     * Outer map from key1 to its inner map; inner maps are only created inside put.
     */
    private ConcurrentHashMap<K1, ConcurrentHashMap<K2, V>> map = new
            ConcurrentHashMap<K1, ConcurrentHashMap<K2, V>>();

    /**
     * 添加，任一参数为null时忽略
     */
    public void put(K1 key1, K2 key2, V value) {
        // ConcurrentHashMap rejects nulls, so any null argument silently skips the put.
        if (key1 == null || key2 == null || value == null)
            return;
        if (map.containsKey(key1)) {
            ConcurrentHashMap<K2, V> map2 = map.get(key1);
            // map2 can be null if key1 was removed between containsKey and get; the else branch
            // then re-inserts with putIfAbsent.
            if (map2 != null) {
                map2.put(key2, value);
            } else {
                map2 = new ConcurrentHashMap<K2, V>();
                map2.put(key2, value);
                ConcurrentHashMap<K2, V> other = map.putIfAbsent(key1, map2);
                if (other != null) other.put(key2, value);
            }
        } else {
            ConcurrentHashMap<K2, V> map2 = new ConcurrentHashMap<K2, V>();
            map2.put(key2, value);
            // Another thread may have put an inner map for key1 since the check: the value joins it.
            ConcurrentHashMap<K2, V> other = map.putIfAbsent(key1, map2);
            if (other != null) other.put(key2, value);
        }
    }

    /**
     * 获取所有key1
     */
    public Set<K1> keys() {
        return map.keySet();
    }

    /**
     * 获取第二个key组成的map
     */
    public ConcurrentHashMap<K2, V> getMap(K1 key1) {
        // Null if key1 is absent. The returned map is the live inner map, so writes to it change
        // this structure.
        return map.get(key1);
    }

    /**
     * 根据两个key,获取value
     *
     * @return 返回null,表示key1或key2没有在对应的map中
     */
    public V get(K1 key1, K2 key2) {
        ConcurrentHashMap<K2, V> map2 = map.get(key1);
        return map2 == null ? null : map2.get(key2);
    }

    /**
     * 获取指定key1下的value列表
     */
    public Collection<V> valuesOf(K1 key1) {
        ConcurrentHashMap<K2, V> map2 = map.get(key1);
        return map2 == null ? null : map2.values();
    }

    /**
     * 获取总的所有value
     */
    public Collection<V> values2() {
        // A ConcurrentHashMap keySet is never null, so a list is always returned, empty when
        // nothing is stored.
        ArrayList<V> list = null;
        Set<K1> set = map.keySet();
        if (set != null) {
            list = new ArrayList<V>();
            for (K1 k1 : set) {
                ConcurrentHashMap<K2, V> map2 = map.get(k1);
                // An inner map may vanish between reading the key set and get, so null is skipped.
                Collection<V> cList = map2 == null ? null : map2.values();
                if (cList != null)
                    list.addAll(cList);
            }
        }
        return list;
    }

    /**
     * 判断是否包含两个key的点
     */
    public boolean contains(K1 key1, K2 key2) {
        if (map.containsKey(key1)) {
            ConcurrentHashMap<K2, V> map2 = map.get(key1);
            return map2 != null && map2.containsKey(key2);
        }
        return false;
    }

    /**
     * 是否包含第一个key点
     */
    public boolean containsKey2(K1 key1) {
        return map.containsKey(key1);
    }

    /**
     * 获取key1下所有key2数据的总记录数
     */
    public int size() {
        // Counts key1/key2 pairs, not key1 entries: a→{x,y} and b→{z} gives 3. Empty inner maps
        // add 0.
        int count = map.size();
        if (count == 0)
            return 0;
        else {
            int totle = 0;
            for (ConcurrentHashMap<K2, V> map2 : map.values()) {
                totle += map2.size();
            }
            return totle;
        }
    }

    /**
     * 删除所有key1的值
     */
    public void removeKey(K1 key1) {
        map.remove(key1);
    }

    /**
     * 删除某一个链点
     */
    public void remove(K1 key1, K2 key2) {
        // The inner map stays even when this empties it, so containsKey2 still returns true for
        // key1.
        ConcurrentHashMap<K2, V> map2 = map.get(key1);
        if (map2 != null) {
            map2.remove(key2);
        }
    }

    /**
     * 清空所有
     */
    public void clear() {
        int count = map.size();
        if (count > 0) {
            // Inner maps are cleared before the outer one, so maps already handed out by getMap
            // are emptied too.
            for (ConcurrentHashMap<K2, V> map2 : map.values()) {
                map2.clear();
            }
            map.clear();
        }
    }
}
