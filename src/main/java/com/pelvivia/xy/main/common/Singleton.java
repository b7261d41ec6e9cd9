/*
 * Holds one lazily created instance: the holder class, and with it the instance, is initialised
 * only on the first getInstance call.
 */
package com.pelvivia.xy.main.common;

public class Singleton {
    private Singleton() {
    }

    public static synchronized Singleton getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder of singleton instance
     */
    private static class InstanceHolder {
        private static final Singleton INSTANCE = new Singleton();
    }
}
