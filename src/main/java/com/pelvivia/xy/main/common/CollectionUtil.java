/*
 * A null-safe emptiness check for collections.
 */
package com.pelvivia.xy.main.common;

import java.util.Collection;

/** Collection helpers. */
public class CollectionUtil {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
