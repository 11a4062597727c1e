package com.safedk.android.analytics.a;

/**
 * A stack trace frame that b attributes to an SDK, with the frame's index in the trace.
 */
public class g {
    private final StackTraceElement frame;
    private final String sdk;
    private int index = -1;

    public g(StackTraceElement frame, String sdk) {
        this.frame = frame;
        this.sdk = sdk;
    }

    /**
     * An app frame or an unmapped one, attributed to the application.
     */
    public g(StackTraceElement frame) {
        this(frame, b.APPLICATION_SDK);
    }

    public StackTraceElement a() {
        return frame;
    }

    public String b() {
        return sdk;
    }

    public void a(int index) {
        this.index = index;
    }
}
