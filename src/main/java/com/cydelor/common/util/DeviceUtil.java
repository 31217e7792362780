/*
 * Ranks the device by processor count and VM heap limit. Both of the high tier's thresholds are
 * above the medium tier's, so a high device is always medium too.
 */
package com.cydelor.common.util;

/**
 * Device tier from this machine's processors and the memory the VM may use.
 */
public class DeviceUtil {
    private static final long MB = 1024 * 1024;

    public static boolean isMediumDevice() {
        return Runtime.getRuntime().availableProcessors() >= 2 && Runtime.getRuntime().maxMemory() >= 128 * MB;
    }

    public static boolean isHighDevice() {
        return Runtime.getRuntime().availableProcessors() >= 4 && Runtime.getRuntime().maxMemory() >= 256 * MB;
    }
}
