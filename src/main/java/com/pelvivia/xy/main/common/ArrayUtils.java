/*
 * Finds the neighbour of a value in an array: the element just before or just after the value's
 * first occurrence. At the ends it either stops or, when ringed is true, wraps around. The generic
 * pair does the search using ValueUtil's null-aware equality. findPrevious and findNext pass null
 * as the default, and the long and int variants box their arrays through ValueUtil and unwrap the
 * result. The class cannot be instantiated.
 */
package com.pelvivia.xy.main.common;

public class ArrayUtils {

    private ArrayUtils() {
        // Throwing even from the private constructor keeps the class usable through its static
        // methods only.
        throw new AssertionError();
    }

    public static <V> boolean isEmpty(V[] values) {
        return values == null || values.length == 0;
    }

    public static <V> V findPreviousOrDefault(V[] source, V value, V defaultValue, boolean ringed) {
        if (isEmpty(source)) {
            return defaultValue;
        }

        // -1 means not found. The loop stops at the first match, so with duplicates the neighbour
        // of the earliest occurrence is returned.
        int index = -1;

        for (int position = 0; position < source.length; ++position) {
            if (ValueUtil.equalsSafe(value, source[position])) {
                index = position;
                break;
            }
        }

        if (index == -1) {
            return defaultValue;
        } else if (index == 0) {
            // Example: for source {A, B, C} and value A, ringed gives C; otherwise defaultValue is
            // returned.
            return ringed ? source[source.length - 1] : defaultValue;
        } else {
            return source[index - 1];
        }
    }

    public static <V> V findNextOrDefault(V[] source, V value, V defaultValue, boolean ringed) {
        if (isEmpty(source)) {
            return defaultValue;
        }

        int index = -1;

        for (int position = 0; position < source.length; ++position) {
            if (ValueUtil.equalsSafe(value, source[position])) {
                index = position;
                break;
            }
        }

        if (index == -1) {
            return defaultValue;
        } else if (index == source.length - 1) {
            // Example: for source {A, B, C}, value C wraps to A when ringed and gives defaultValue
            // otherwise, while value B gives C.
            return ringed ? source[0] : defaultValue;
        } else {
            return source[index + 1];
        }
    }

    public static <V> V findPrevious(V[] source, V value, boolean ringed) {
        return findPreviousOrDefault(source, value, null, ringed);
    }

    public static <V> V findNext(V[] source, V value, boolean ringed) {
        return findNextOrDefault(source, value, null, ringed);
    }

    public static long findPreviousLong(long[] source, long value, long defaultValue, boolean ringed) {
        // An empty array throws here instead of returning the default, and a null array throws
        // NullPointerException when its length is read.
        if (source.length == 0) {
            throw new IllegalArgumentException("The length of source array must be greater than 0.");
        }

        Long[] source2 = ValueUtil.boxLongs(source);
        Long value2 = Long.valueOf(value);
        Long defaultValue2 = Long.valueOf(defaultValue);
        // The default is boxed too, and every boxed element is non-null, so result is never null
        // and unboxing cannot throw. For example, source {5, 7} with value 9 yields defaultValue.
        Long result = findPreviousOrDefault(source2, value2, defaultValue2, ringed);

        return result.longValue();
    }

    public static long findNextLong(long[] source, long value, long defaultValue, boolean ringed) {
        if (source.length == 0) {
            throw new IllegalArgumentException("The length of source array must be greater than 0.");
        }

        Long[] source2 = ValueUtil.boxLongs(source);
        Long value2 = Long.valueOf(value);
        Long defaultValue2 = Long.valueOf(defaultValue);
        Long result = findNextOrDefault(source2, value2, defaultValue2, ringed);

        return result.longValue();
    }

    public static int findPreviousInt(int[] source, int value, int defaultValue, boolean ringed) {
        if (source.length == 0) {
            throw new IllegalArgumentException("The length of source array must be greater than 0.");
        }

        Integer[] source2 = ValueUtil.boxInts(source);
        Integer value2 = Integer.valueOf(value);
        Integer defaultValue2 = Integer.valueOf(defaultValue);
        // As in the long variant, every possible result is a non-null Integer. For example, {1, 2,
        // 3} with value 1 and ringed false returns defaultValue.
        Integer result = findPreviousOrDefault(source2, value2, defaultValue2, ringed);

        return result.intValue();
    }

    public static int findNextInt(int[] source, int value, int defaultValue, boolean ringed) {
        if (source.length == 0) {
            throw new IllegalArgumentException("The length of source array must be greater than 0.");
        }

        Integer[] source2 = ValueUtil.boxInts(source);
        Integer value2 = Integer.valueOf(value);
        Integer defaultValue2 = Integer.valueOf(defaultValue);
        Integer result = findNextOrDefault(source2, value2, defaultValue2, ringed);

        return result.intValue();
    }
}
