/*
 * Selects which value SystemInfoHelper.getDeviceInfo returns.
 */
package com.pelvolio.util;

public enum SystemInfoType {
    DEVICE_HARDWARE_MODEL,
    DEVICE_NUMBER_OF_PROCESSORS,
    DEVICE_TOTAL_MEMORY
}
