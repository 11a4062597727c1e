package com.safedk.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for SafeDK's SDK core, which is not rebuilt here: one instance made by start, holding
 * the app's Context, an installation id and the versions of the SDKs the app carries.
 */
public class SafeDK {
    private static final String[][] SDK_VERSIONS = {
            {"com.google.android.gms", "17.0.0"},
            {"com.unity3d", "2019.4.0"},
    };

    private static SafeDK instance;

    private final Context context;
    private final String userId = UUID.randomUUID().toString();

    private SafeDK(Context context) {
        this.context = context;
    }

    public static void start(Context context) {
        instance = new SafeDK(context);
    }

    /**
     * Null before start.
     */
    public static SafeDK getInstance() {
        return instance;
    }

    public Context g() {
        return context;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The app id: the Context's package name.
     */
    public String d() {
        return context.getPackageName();
    }

    /**
     * Testing: true when the app is debuggable.
     */
    public boolean f() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The version of the SDK with this package, or null for an SDK that SafeDK does not know.
     */
    public String c(String sdkPackage) {
        for (String[] sdk : SDK_VERSIONS) {
            if (sdk[0].equals(sdkPackage)) {
                return sdk[1];
            }
        }
        return null;
    }

    /**
     * The holder of the crash report's metaData.
     */
    public SafeDK o() {
        return this;
    }

    /**
     * A new metaData object for each report, which the reporter fills.
     */
    public JSONObject c() {
        return new JSONObject();
    }
}
