package com.safedk.android.analytics.a;

import com.safedk.android.SafeDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.safedk.android.analytics.a.CrashReportExample.withFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private static final String APP_FRAME = "com.zaltebex.webviewplugin.WebView.show";
    private b reporter;

    @Before
    public void startSafeDK() {
        SafeDK.start(RuntimeEnvironment.getApplication());
        reporter = new b() {
        };
    }

    /**
     * Null when a(...) picks no frame, so tests can assert that a trace has nothing to attribute.
     */
    private String sdkOf(String frames) {
        g frame = reporter.a(withFrames(new RuntimeException(), frames));
        return frame == null ? null : frame.b();
    }

    @Test
    public void reportHoldsDeviceBuildAppTracesAndTheAttributedFrame() throws Exception {
        RuntimeException exception = withFrames(new RuntimeException("boom"), APP_FRAME);
        exception.initCause(withFrames(new IllegalStateException(), "com.unity3d.player.UnityPlayer.run"));
        g frame = reporter.a(exception);
        JSONObject report = reporter.a(exception, frame);

        for (String key : new String[]{"metaData", "BUILD", "ANDROID_VERSION", "REPORT_ID", "USER_CRASH_DATE", "IS_ANDROID_LOW_MEMORY"}) {
            assertTrue(key, report.has(key));
        }
        assertEquals("com.zaltebex.webviewplugin", report.getString("APPLICATION_PACKAGE"));
        assertEquals("com.zaltebex.webviewplugin", report.getString("PACKAGE_NAME"));
        assertEquals("1", report.getString("APP_VERSION_CODE"));
        assertEquals("1.0", report.getString("APP_VERSION_NAME"));
        // SUPPORTED_ABIS must be readable text, not an array's default toString, which starts with
        // "[Ljava".
        assertEquals(35, report.getJSONObject("BUILD").getInt("VERSION.SDK_INT"));
        assertFalse(report.getJSONObject("BUILD").getString("SUPPORTED_ABIS").contains("[Ljava"));
        // The installation id is a new random UUID on each SafeDK.start, so it is read back
        // instead of written out.
        String userId = SafeDK.getInstance().getUserId();
        assertEquals(userId, report.getJSONObject("metaData").getString("userId"));
        assertEquals(userId, report.getString("INSTALLATION_ID"));

        // The trace text opens with the message on its own line, then the exception's header, and
        // closes with the cause's header and its one frame.
        String trace = report.getString("STACK_TRACE");
        assertTrue(trace.startsWith("boom\njava.lang.RuntimeException: boom\n"));
        assertTrue(trace.endsWith("\njava.lang.IllegalStateException\n\tat com.unity3d.player.UnityPlayer.run(UnityPlayer.java:10)\n"));
        // The app frame on top does not decide: SDK and CAUSE are expected to come from the
        // cause's Unity frame, and SDK_UID must not be the bare package.
        assertEquals("com.unity3d", report.getString("SDK"));
        assertEquals("class java.lang.IllegalStateException: com.unity3d.player.UnityPlayer.run(UnityPlayer.java:10)",
                report.getString("CAUSE"));
        assertFalse(report.getString("SDK_UID").equals("com.unity3d"));
        assertTrue(report.has("SDK_VERSION"));

        // With only an app frame, SDK_UID is b.APPLICATION_SDK and no SDK_VERSION key is written.
        RuntimeException appCrash = withFrames(new RuntimeException(), APP_FRAME);
        JSONObject appReport = reporter.a(appCrash, reporter.a(appCrash));
        assertEquals(b.APPLICATION_SDK, appReport.getString("SDK_UID"));
        assertFalse(appReport.has("SDK_VERSION"));
    }

    @Test
    public void attributionFollowsTheRulesOfItsComments() {
        // Three chained throwables, Unity on top and the app between: the expected pick is the gms
        // frame in the deepest cause, which sits below a java.lang frame.
        RuntimeException nested = withFrames(new RuntimeException(), "com.unity3d.player.UnityPlayer.run");
        nested.initCause(withFrames(new RuntimeException(), APP_FRAME));
        nested.getCause().initCause(withFrames(new RuntimeException(), "java.lang.Thread.run,com.google.android.gms.ads.Ad.load"));
        assertEquals("com.google.android.gms", reporter.a(nested).b());

        // App frames, unmapped packages and javafx count as the application; a trace of only java,
        // javax and android frames yields no frame.
        assertEquals(b.APPLICATION_SDK, sdkOf(APP_FRAME));
        assertEquals(b.APPLICATION_SDK, sdkOf("com.example.game.Main.run"));
        assertEquals(b.APPLICATION_SDK, sdkOf("javafx.application.Application.launch"));
        assertNull(sdkOf("java.lang.Thread.run,javax.net.ssl.SSLSocket.connect,android.os.Handler.dispatch"));

        // A special bridge frame gives b.d only when repeated and null above a java.lang frame;
        // partials and internal frames give b.d both repeated and alone.
        String special = "com.safedk.android.internal.special.SpecialsBridge.start";
        assertEquals(b.d, sdkOf(special + "," + special));
        assertNull(sdkOf(special + ",java.lang.Thread.run"));
        String partial = "com.safedk.android.internal.partials.UnityNetworkBridge.send";
        assertEquals(b.d, sdkOf(partial + "," + partial));
        assertEquals(b.d, sdkOf("com.safedk.android.internal.partials.OtherBridge.send"));
        String internal = "com.safedk.android.internal.internal.Stream.";
        assertEquals(b.d, sdkOf(internal + "read," + internal + "write"));
        assertEquals(b.d, sdkOf(internal + "flush"));

        // The one-frame overload maps a special frame to b.d as well.
        g single = reporter.a(new StackTraceElement("com.safedk.android.internal.special.SpecialsBridge", "start", "SpecialsBridge.java", 1));
        assertEquals(b.d, single.b());
    }
}
