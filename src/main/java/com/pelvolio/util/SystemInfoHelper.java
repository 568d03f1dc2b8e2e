/*
 * Returns one device fact as text: the model name, the processor count or the total memory in MB.
 */
package com.pelvolio.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public class SystemInfoHelper {

    /**
     * The device's model, its number of processors, or its total memory in MB, as text.
     */
    public static String getDeviceInfo(Context context, SystemInfoType type) {
        switch (type) {
            case DEVICE_HARDWARE_MODEL:
                return Build.MODEL;
            case DEVICE_NUMBER_OF_PROCESSORS:
                return String.valueOf(Runtime.getRuntime().availableProcessors());
            // Any type other than the first two, meaning DEVICE_TOTAL_MEMORY, lands here.
            default:
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
                // Bytes to MB by integer division: 3,221,225,472 bytes gives 3072.
                return String.valueOf(info.totalMem / (1024 * 1024));
        }
    }
}
