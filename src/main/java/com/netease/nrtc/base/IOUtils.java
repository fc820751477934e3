/*
 * Closes a Closeable and swallows any IOException, for cleanup paths that must not throw.
 */
package com.netease.nrtc.base;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {
    /**
     * Null-safe; a failure to close is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
