/*
 * Closes any Closeable without throwing: a null argument is ignored and any exception from close
 * is swallowed.
 */
package com.pelvivia.xy.main.common;

import java.io.Closeable;

/** Stream helpers. */
public class IoUtil {
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
        }
    }
}
