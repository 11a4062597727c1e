package com.google.android.gms.internal.gcm;

/**
 * A strategy for a throwable and another one that it meets; zzd is the one that ignores both.
 */
abstract class zzg {
    public abstract void zzd(Throwable throwable, Throwable other);
}
