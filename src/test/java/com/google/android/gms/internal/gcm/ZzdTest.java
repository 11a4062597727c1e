/*
 * Checks that a zzd, used through the zzg type, leaves both throwables as they were: no cause set,
 * nothing suppressed and the first one's message unchanged.
 */
package com.google.android.gms.internal.gcm;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ZzdTest {
    @Test
    public void zzdIgnoresBothThrowables() {
        zzg strategy = new zzd();
        Throwable throwable = new RuntimeException("first");
        Throwable other = new IllegalStateException("second");
        strategy.zzd(throwable, other);
        for (Throwable each : new Throwable[]{throwable, other}) {
            assertNull(each.getCause());
            assertEquals(0, each.getSuppressed().length);
        }
        assertEquals("first", throwable.getMessage());
    }
}
