/*
 * Discards both throwables: the two-argument zzd has an empty body.
 */
package com.google.android.gms.internal.gcm;

final class zzd extends zzg {
    public final void zzd(Throwable throwable, Throwable other) {
    }
}
