package com.utils;

/**
 * Debug helpers. DebugUtils.Logger is the same log wrapper as com.utils.Logger, for the classes
 * that import it under this name.
 */
public class DebugUtils {
    private DebugUtils() {
    }

    public static class Logger extends com.utils.Logger {
        private Logger() {
        }
    }
}
