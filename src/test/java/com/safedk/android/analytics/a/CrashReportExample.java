package com.safedk.android.analytics.a;

import com.safedk.android.SafeDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the part of SafeDK's caller: builds a throwable from the system properties message, frames
 * and cause, prints the SDK it is attributed to and the crash report.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportExample {
    /**
     * A throwable whose stack trace is the given frames, top first, each "package.Class.method".
     */
    static <T extends Throwable> T withFrames(T throwable, String frames) {
        String[] names = frames.split(",");
        StackTraceElement[] trace = new StackTraceElement[names.length];
        for (int index = 0; index < names.length; index++) {
            String name = names[index].trim();
            String className = name.substring(0, name.lastIndexOf('.'));
            String fileName = className.substring(className.lastIndexOf('.') + 1) + ".java";
            trace[index] = new StackTraceElement(className, name.substring(name.lastIndexOf('.') + 1), fileName, 10 * (index + 1));
        }
        throwable.setStackTrace(trace);
        return throwable;
    }

    @Test
    public void run() throws Exception {
        SafeDK.start(RuntimeEnvironment.getApplication());
        b reporter = new b() {
        };
        RuntimeException exception = withFrames(new RuntimeException(System.getProperty("message")), System.getProperty("frames"));
        String cause = System.getProperty("cause");
        if (cause != null && !cause.isEmpty()) {
            exception.initCause(withFrames(new IllegalStateException(), cause));
        }
        g frame = reporter.a(exception);
        if (frame == null) {
            System.out.println("SDK: none, no frame to attribute");
            return;
        }
        System.out.println("SDK: " + frame.b() + ", frame: " + frame.a());
        System.out.println(reporter.a(exception, frame).toString(2));
    }
}
