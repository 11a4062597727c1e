package com.safedk.android.analytics.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.safedk.android.SafeDK;
import com.safedk.android.utils.SdksMapping;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash reporting util class. Finds the SDK a throwable originates from and
 * builds a JSON report with device, build and application details.
 */
public abstract class b {

    /**
     * These are pseudo SDK names for SafeDK partial/special and internal frames. a(Throwable)
     * skips past the first frame of each.
     */
    public static final String PARTIAL_SDK = "com.safedk.partial!";
    public static final String INTERNAL_SDK = "com.safedk.internal!";
    public static final String APPLICATION_SDK = "application";
    protected static final String d = "com.safedk";
    private static final String INSTALLATION_ID = "INSTALLATION_ID";
    private static final String REPORT_ID = "REPORT_ID";
    private static final String APP_VERSION_CODE = "APP_VERSION_CODE";
    private static final String APP_VERSION_NAME = "APP_VERSION_NAME";
    private static final String ANDROID_VERSION = "ANDROID_VERSION";
    private static final String PACKAGE_NAME = "PACKAGE_NAME";
    private static final String APPLICATION_PACKAGE = "APPLICATION_PACKAGE";
    private static final String BUILD = "BUILD";
    private static final String STACK_TRACE = "STACK_TRACE";
    private static final String SDK = "SDK";
    private static final String SDK_UID = "SDK_UID";
    private static final String CAUSE = "CAUSE";
    private static final String USER_CRASH_DATE = "USER_CRASH_DATE";
    private static final String IS_ANDROID_LOW_MEMORY = "IS_ANDROID_LOW_MEMORY";
    private static final String SDK_VERSION = "SDK_VERSION";

    private static final String PARTIALS_PACKAGE = "com.safedk.android.internal.partials";
    private static final String SPECIAL_PACKAGE = "com.safedk.android.internal.special";
    private static final String INTERNAL_PACKAGE = "com.safedk.android.internal.internal";

    /**
     * ISO 8601 timestamp with milliseconds and a zone offset.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";
    /**
     * A SafeDK internal frame counts as INTERNAL_SDK only for these method names.
     */
    private static final Set<String> INTERNAL_METHODS = new HashSet<>(Arrays.asList("read", "write", "close"));
    /**
     * Frames from these packages are never attributed to an SDK. Prefixes are matched with a
     * trailing dot, so "java" does not match "javax" classes.
     */
    private static final Set<String> IGNORED_PACKAGES = new HashSet<>(Arrays.asList(
            "android", "androidx", "com.android", "dalvik", "java", "javax",
            "junit.framework", "junit.runner", "org.apache", "org.json",
            "org.w3c", "org.xml", "org.xmlpull"));

    protected Context e = null;


    /**
     * e stays null when SafeDK has no instance.
     */
    public b() {
        if (SafeDK.getInstance() != null) {
            e = SafeDK.getInstance().g();
        }
    }

    public b(Context context) {
        this.e = context;
    }

    protected JSONObject a(Throwable exception, g frame) throws JSONException, PackageManager.NameNotFoundException {
        JSONObject data = new JSONObject();

        //with crash meta data
        JSONObject meta = SafeDK.getInstance().o().c();
        meta.put("safedkClientVersion", "1.9.7");
        meta.put("userId", SafeDK.getInstance().getUserId());
        meta.put("appUid", SafeDK.getInstance().d());
        meta.put("testing", SafeDK.getInstance().f());
        data.put("metaData", meta);

        // Flag 0 requests no optional package data, since only versionCode and versionName are
        // read. An unknown package throws out of this method.
        PackageInfo info = e.getPackageManager().getPackageInfo(e.getPackageName(), 0);

        data.put(BUILD, getBuildInfo());
        data.put(ANDROID_VERSION, Build.VERSION.RELEASE);

        data.put(APP_VERSION_CODE, Integer.toString(info.versionCode));
        data.put(APP_VERSION_NAME, info.versionName);

        data.put(APPLICATION_PACKAGE, e.getPackageName());
        // Both keys carry the same package name.
        data.put(PACKAGE_NAME, e.getPackageName());

        // The message comes first, followed by the trace of the exception and of each of its
        // causes.
        data.put(STACK_TRACE, a(exception.getMessage(), exception));
        data.put(REPORT_ID, UUID.randomUUID().toString());
        // INSTALLATION_ID holds the same user id as metaData.userId.
        data.put(INSTALLATION_ID, SafeDK.getInstance().getUserId());
        data.put(USER_CRASH_DATE, getCrashDate());

        data.put(SDK, frame.b());
        data.put(CAUSE, describeCause(exception, frame));

        data.put(IS_ANDROID_LOW_MEMORY, com.safedk.android.utils.a.b(e));

        // SDK_UID falls back to the SDK name when the mapping has no UUID for it.
        String sdkUid = SdksMapping.getSdkUUIDByPackage(frame.b());
        data.put(SDK_UID, sdkUid != null ? sdkUid : frame.b());

        // SDK_VERSION is left out entirely when empty.
        String sdkVersion = SafeDK.getInstance().c(frame.b());
        if (!TextUtils.isEmpty(sdkVersion)) {
            data.put(SDK_VERSION, sdkVersion);
        }

        return data;
    }

    private JSONObject getBuildInfo() {
        JSONObject buildData = new JSONObject();
        addConstants(Build.class, "", buildData);
        addConstants(Build.VERSION.class, "VERSION", buildData);
        return buildData;
    }

    /**
     * The result is the class of the innermost cause, e.g. "class
     * java.lang.IllegalStateException". When frame is non-null, ": " and frame.a() are appended.
     */
    private String describeCause(Throwable exception, g frame) {

        while (exception.getCause() != null) {
            exception = exception.getCause();
        }
        return exception.getClass().toString() + (frame != null ? ": " + frame.a().toString() : "");
    }

    /**
     * Takes a set of constants from a given class, using introspection, extracts
     * their values and assigns them to the given JSON object (prefix is used to form
     * the key).
     *
     * @param aClass the class to go over with its constants
     * @param prefix the prefix to be used for each of these constants
     * @param data   the JSON object to add these values to
     */
    private void addConstants(final Class<?> aClass, final String prefix, JSONObject data) {
        String key;
        Object value;
        StringBuilder logBuffer = new StringBuilder();

        for (Field field : aClass.getFields()) {
            key = "";
            // The key is prefix.name, e.g. "VERSION.SDK_INT". An empty prefix gives the bare name,
            // e.g. "MODEL".
            if (prefix != null && prefix.length() > 0) {
                key += prefix + '.';
            }
            key += field.getName();
            try {
                // get(null) reads static fields. Any field that fails to read or to store is
                // skipped.
                value = field.get(null);
                if (value != null) {
                    if (field.getType().isArray()) {
                        data.put(key, Arrays.asList((Object[]) value));
                    } else {
                        data.put(key, value);
                    }
                }
            } catch (IllegalArgumentException e) {
                logBuffer.append("N/A");
            } catch (IllegalAccessException e) {
                logBuffer.append("N/A");
            } catch (JSONException je) {

            } catch (Exception e) {

            }
        }
    }

    /**
     * Formats the message followed by the stack traces of the exception
     * and each of its causes.
     *
     * @param excThrowable
     */
    protected String a(String msg, final Throwable excThrowable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        if (msg != null && !TextUtils.isEmpty(msg)) {
            pw.println(msg);
        }
        Throwable wrapper = excThrowable;
        while (wrapper != null) {
            wrapper.printStackTrace(pw);
            wrapper = wrapper.getCause();
        }
        String stackTraceString = sw.toString();
        pw.close();

        return stackTraceString;
    }

    /**
     * Finds the stack trace frame of the SDK this throwable is attributed to.
     * The causes are searched first. Otherwise the throwable's frames are scanned
     * in order; the first SafeDK partial or internal frame is only noted, and the
     * first other attributable frame is returned with its index set.
     *
     * @param exception - the throwable to search
     * @return the attributed frame; if none, the last classified frame or null
     */
    public g a(Throwable exception) {
        g sdkFrame = null;

        if (exception != null) {
            // we go up to check the cause. If there's a cause with a
            // valid SDK we will use that one, else we will use the
            // exception's valid SDK.
            // Recursion reaches the innermost cause first, so the deepest attributable throwable
            // wins. It ends at a null cause.
            sdkFrame = a(exception.getCause());
            if (sdkFrame == null) {
                StackTraceElement[] se = exception.getStackTrace();
                boolean sdkPartialAlreadyFound = false;
                boolean sdkInternalAlreadyFound = false;
                // Frames are scanned from the top of the stack. The first partial frame and the
                // first internal frame only set their flags. Later frames of that kind then
                // classify as plain "com.safedk" and are returned.
                for (int cursor = 0; cursor < se.length; cursor++) {
                    sdkFrame = a(se[cursor], sdkPartialAlreadyFound, sdkInternalAlreadyFound);
                    if (sdkFrame != null) {
                        if (sdkFrame.b().equals(PARTIAL_SDK)) {
                            sdkPartialAlreadyFound = true;
                            continue;
                        }
                        if (sdkFrame.b().equals(INTERNAL_SDK)) {
                            sdkInternalAlreadyFound = true;
                            continue;
                        }

                        // we finally have the frame to report on
                        sdkFrame.a(cursor);
                        break;
                    }
                }
            }
        }

        // Without a break, this holds the result for the last frame. It can be null even when an
        // earlier partial or internal frame matched.
        return sdkFrame;
    }

    /**
     * Both flags are passed as set, so a single frame never classifies as PARTIAL_SDK or
     * INTERNAL_SDK.
     */
    public g a(StackTraceElement frame) {
        return a(frame, true, true);
    }

    public g a(StackTraceElement frame, boolean partialFound, boolean internalFound) {
        g ret = null;
        String clazz = frame.getClassName();
        // The app package is checked before com.safedk and the SDK mapping, so an app frame never
        // gets an SDK name.
        if (clazz.startsWith(e.getPackageName())) {
            ret = new g(frame);
        } else if (clazz.startsWith(d)) {
            if (!partialFound && isPartial(frame)) {
                ret = new g(frame, PARTIAL_SDK);
            } else if (!internalFound && isInternal(frame)) {
                ret = new g(frame, INTERNAL_SDK);
            } else {
                ret = new g(frame, d);
            }
        } else {
            String sdk = SdksMapping.getSdkPackageByClass(clazz);
            if (!TextUtils.isEmpty(sdk)) {
                ret = new g(frame, sdk);
            } else if (!isIgnoredPackage(clazz)) {
                ret = new g(frame);
            }
        }
        return ret;
    }

    private boolean isIgnoredPackage(String clazz) {
        for (String packagePrefix : IGNORED_PACKAGES) {
            if (clazz.startsWith(packagePrefix + '.')) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSdkFileName(StackTraceElement frame) {
        String fileName = frame.getFileName();
        for (String sdkName : SdksMapping.getAllSdkNames()) {
            // The source file name is matched against SDK name prefixes, not the class name.
            if (fileName.startsWith(sdkName)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPartial(StackTraceElement frame) {
        String clazz = frame.getClassName();

        // Special classes always count as partial. Partials count only when their file name starts
        // with a known SDK name.
        if (clazz.startsWith(SPECIAL_PACKAGE)) {
            return true;
        }

        if (clazz.startsWith(PARTIALS_PACKAGE) && hasSdkFileName(frame)) {
            return true;
        }

        return false;
    }

    private boolean isInternal(StackTraceElement frame) {
        String clazz = frame.getClassName();

        return clazz.startsWith(INTERNAL_PACKAGE) && INTERNAL_METHODS.contains(frame.getMethodName());
    }

    private String getCrashDate() {
        // A new formatter is created per call, so no SimpleDateFormat instance is shared across
        // threads. Locale.ENGLISH keeps the digits ASCII on any device locale.
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(System.currentTimeMillis());
    }
}
