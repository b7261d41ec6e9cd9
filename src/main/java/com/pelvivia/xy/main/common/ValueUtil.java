/*
 * Null-tolerant helpers for equality, string conversion and comparison, plus boxing and unboxing
 * of long and int arrays. The class holds only static methods and cannot be constructed.
 */
package com.pelvivia.xy.main.common;

public class ValueUtil {

    private ValueUtil() {
        throw new AssertionError();
    }

    public static boolean equalsSafe(Object lObject, Object rObject) {
        // Two nulls are equal, a null and a non-null are not, and otherwise the left object's
        // equals decides.
        return (lObject == rObject) || (lObject == null ? rObject == null : lObject.equals(rObject));
    }

    public static String toStringSafe(Object object) {
        // null becomes the empty string, a String is returned as is, and anything else goes
        // through toString.
        return object == null ? "" : object instanceof String ? (String) object : object.toString();
    }

    public static Long[] boxLongs(long[] values) {
        Long[] newValues = new Long[values.length];

        for (int index = 0; index < values.length; ++index) {
            newValues[index] = Long.valueOf(values[index]);
        }

        return newValues;
    }

    public static long[] unboxLongs(Long[] values) {
        long[] newValues = new long[values.length];

        for (int index = 0; index < values.length; ++index) {
            // A null element throws NullPointerException when it is unboxed.
            newValues[index] = values[index].longValue();
        }

        return newValues;
    }

    public static Integer[] boxInts(int[] values) {
        Integer[] newValues = new Integer[values.length];

        for (int index = 0; index < values.length; ++index) {
            newValues[index] = Integer.valueOf(values[index]);
        }

        return newValues;
    }

    public static int[] unboxInts(Integer[] values) {
        int[] newValues = new int[values.length];

        for (int index = 0; index < values.length; ++index) {
            newValues[index] = values[index].intValue();
        }

        return newValues;
    }

    public static <V> int compareSafe(V lVal, V rVal) {
        // Nulls sort first: (null, 5) gives -1 and (5, null) gives 1. Non-null left values must be
        // Comparable, or the cast throws ClassCastException.
        return lVal == null ? (rVal == null ? 0 : -1) : (rVal == null ? 1 : ((Comparable<V>) lVal).compareTo(rVal));
    }
}
