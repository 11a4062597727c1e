package com.safedk.android.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for SafeDK's SDK mapping: a small table of the SDKs this app carries, each row a name,
 * a package and a UUID.
 */
public class SdksMapping {
    private static final String[][] SDKS = {
            {"GooglePlayServices", "com.google.android.gms", "6c1f3b8e-2d4a-4f0e-9b1c-7a5d3e2f1a90"},
            {"Unity", "com.unity3d", "0e9a7d2c-5b3f-4c81-a6e4-1f2d8b7c3e56"},
    };

    /**
     * The package of the row whose package, followed by '.', starts the class name, else null.
     */
    public static String getSdkPackageByClass(String className) {
        for (String[] sdk : SDKS) {
            if (className.startsWith(sdk[1] + '.')) {
                return sdk[1];
            }
        }
        return null;
    }

    public static String getSdkUUIDByPackage(String sdkPackage) {
        for (String[] sdk : SDKS) {
            if (sdk[1].equals(sdkPackage)) {
                return sdk[2];
            }
        }
        return null;
    }

    public static List<String> getAllSdkNames() {
        List<String> names = new ArrayList<>();
        for (String[] sdk : SDKS) {
            names.add(sdk[0]);
        }
        return names;
    }
}
