package com.safedk.android.utils;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Stand-in for SafeDK's device utility class.
 */
public class a {
    /**
     * Whether the device reports low memory.
     */
    public static boolean b(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }
}
