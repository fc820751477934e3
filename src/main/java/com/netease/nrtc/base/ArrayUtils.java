/*
 * Null-tolerant array helpers. The contains and isEmpty overloads delegate to the private indexOf
 * and getLength methods. A null array counts as length 0, and a search that finds nothing yields
 * -1. getLength takes any Object and picks the array kind with instanceof, so one length routine
 * serves every isEmpty overload.
 */
package com.netease.nrtc.base;

public final class ArrayUtils {
    private static final Integer[] EMPTY_ARRAY = new Integer[0];

    /**
     * True when value occurs in arrObject, compared with equals, or when a null value meets a null
     * element; a null or empty array gives false.
     */
    public static boolean contains(Object[] arrObject, Object value) {
        return indexOf(arrObject, value) != -1;
    }

    public static boolean contains(int[] array, int value) {
        return indexOf(array, value) != -1;
    }

    public static boolean isEmpty(Object[] arr) {
        return getLength(arr) == 0;
    }

    public static boolean isEmpty(long[] arr) {
        return getLength(arr) == 0;
    }

    public static boolean isEmpty(int[] arr) {
        return getLength(arr) == 0;
    }

    public static boolean isEmpty(byte[] arr) {
        return getLength(arr) == 0;
    }

    /**
     * Returns the first matching index, so with duplicates the earliest wins: for ["a", null, "a"]
     * it returns 0 for "a" and 1 for null.
     */
    private static int indexOf(Object[] array, Object value) {
        if (!isEmpty(array)) {
            // A null value is handled separately because value.equals would throw on it.
            if (value == null) {
                for (int i = 0; i < array.length; i++) {
                    if (array[i] == null) {
                        return i;
                    }
                }
            } else {
                for (int i = 0; i < array.length; i++) {
                    // Calls equals on value rather than on the element, so null elements are
                    // passed over without a NullPointerException.
                    if (value.equals(array[i])) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private static int indexOf(int[] array, int value) {
        if (!isEmpty(array)) {
            for (int i = 0; i < array.length; i++) {
                if (value == array[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The Object parameter lets one method accept every primitive and reference array; a null
     * argument is length 0 rather than an error.
     */
    private static int getLength(Object array) {
        if (array == null) {
            return 0;
        }
        if (array instanceof Object[]) {
            return ((Object[]) array).length;
        } else if (array instanceof boolean[]) {
            return ((boolean[]) array).length;
        } else if (array instanceof byte[]) {
            return ((byte[]) array).length;
        } else if (array instanceof char[]) {
            return ((char[]) array).length;
        } else if (array instanceof double[]) {
            return ((double[]) array).length;
        } else if (array instanceof float[]) {
            return ((float[]) array).length;
        } else if (array instanceof int[]) {
            return ((int[]) array).length;
        } else if (array instanceof long[]) {
            return ((long[]) array).length;
        } else if (array instanceof short[]) {
            return ((short[]) array).length;
        } else {
            if (array == null) {
                throw new NullPointerException("array == null");
            }

            // A non-array has a null component type, which chooses between the two exception
            // messages below.
            Class<?> componentType = array.getClass().getComponentType();
            if (componentType != null) {
                throw new IllegalArgumentException("Array has incompatible type: " + array.getClass());
            }
            throw new IllegalArgumentException("Not an array: " + array.getClass());
        }
    }
}
