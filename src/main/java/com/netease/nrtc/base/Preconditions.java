/*
 * Guard helpers that throw AssertionError, IllegalArgumentException, IllegalStateException or
 * NullPointerException when a condition fails, plus checkResult, which logs through Trace instead
 * of throwing.
 */
package com.netease.nrtc.base;

public final class Preconditions {
    public static void assertTrue(boolean expression) {
        if (!expression) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    /**
     * Logs success at info level or failure at error level under component, then returns result
     * unchanged so a call can be wrapped inline, as in if (checkResult(start(), ...)).
     */
    public static boolean checkResult(boolean result, String component, String method) {
        if (result) {
            Trace.logInfo(component, "call method [" + method + "] succeed.");
        } else {
            Trace.logError(component, "call method [" + method + "] failed.");
        }
        return result;
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            // String.valueOf turns a null message into the text "null" instead of failing here.
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /**
     * Returns obj itself so the check can sit inside an assignment.
     */
    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        } else {
            return obj;
        }
    }

    public static <T> T requireNonNull(T obj, Object message) {
        if (obj == null) {
            throw new NullPointerException(String.valueOf(message));
        } else {
            return obj;
        }
    }
}
