/*
 * Holds the engine's assertion helper, which throws IllegalStateException when its condition is
 * false.
 */
package com.cydelor.common.util;

public class CommonUtil {
    /** The engine's assertion: fails loudly when the condition is false. */
    public static void a(boolean condition) {
        if (!condition) throw new IllegalStateException("engine assertion failed");
    }
}
