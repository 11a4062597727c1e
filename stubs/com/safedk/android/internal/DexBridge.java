package com.safedk.android.internal;

/**
 * Stand-in for SafeDK's DexBridge: makes the empty placeholder object that a safe wrapper returns
 * instead of crashing.
 */
public class DexBridge {
    /**
     * Turns a JVM type descriptor such as "Landroid/content/Intent;" into its class and returns a
     * new instance made by its no-argument constructor, or null when that fails.
     */
    public static Object generateEmptyObject(String typeDescriptor) {
        try {
            String className = typeDescriptor.substring(1, typeDescriptor.length() - 1).replace('/', '.');
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
