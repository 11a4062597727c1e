/*
 * Tests the plugin under Robolectric: each case calls WebView.show from a bare host activity,
 * builds WebViewActivity from the intent it started, and reads Unity's messages from captured
 * System.out, where UnityPlayer prints one "gameObject.method message" line each. Links go through
 * the WebView client's shouldOverrideUrlLoading, and the tests check its result and whether the
 * activity finishes.
 */
package com.zaltebex.webviewplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
    private static final String URL = "https://example.com/";
    /**
     * UnityPlayer.UnitySendMessage prints here, so its text is the messages sent so far, one per
     * line.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private PrintStream out;
    private Activity unityPlayerActivity;

    @Before
    public void captureUnity() {
        // System.out is global, so it is saved here and put back after each test.
        out = System.out;
        System.setOut(new PrintStream(unity, true));
        unityPlayerActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void restore() {
        System.setOut(out);
    }

    /**
     * contentView picks the layout: "title" has title and close views, "notitle" has neither. The
     * started intent is taken from the host's shadow, so each show is paired with the activity it
     * opened.
     */
    private ActivityController<WebViewActivity> show(String contentView) {
        WebView.show(unityPlayerActivity, URL, "News", "Close", contentView, 1);
        Intent started = shadowOf(unityPlayerActivity).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, started).setup();
    }

    private static android.webkit.WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * Acts as a tapped link: true means the client took it over, false leaves the WebView to load
     * it.
     */
    private static boolean follow(Activity activity, String link) {
        android.webkit.WebView view = webView(activity);
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
    }

    @Test
    public void showOpensThePageInTheRequestedLayout() {
        WebViewActivity activity = show("title").get();
        assertEquals("News", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Close", ((TextView) activity.findViewById(R.id.closeButton)).getText().toString());
        assertEquals(1, activity.getRequestedOrientation());
        // Opening sends exactly one OnOpen message with the url.
        assertEquals("WebView.OnOpen " + URL + "\n", unity.toString());
        android.webkit.WebView view = webView(activity);
        assertEquals(URL, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        assertFalse(view.getSettings().getMediaPlaybackRequiresUserGesture());

        // A second show works because getNextStartedActivity consumed the first intent.
        WebViewActivity notitle = show("notitle").get();
        assertNull(notitle.findViewById(R.id.title));
        assertNull(notitle.findViewById(R.id.closeButton));
        assertEquals(URL, shadowOf(webView(notitle)).getLastLoadedUrl());
    }

    @Test
    public void closeButtonAndCloseLinkFinishAndDestroySendsOnClose() {
        ActivityController<WebViewActivity> controller = show("title");
        controller.get().findViewById(R.id.closeButton).performClick();
        assertTrue(controller.get().isFinishing());
        // OnClose is checked after destroy, where it is expected to be sent; a close: link also
        // finishes the activity.
        controller.pause().stop().destroy();
        assertTrue(unity.toString().endsWith("WebView.OnClose " + URL + "\n"));

        WebViewActivity activity = show("notitle").get();
        assertTrue(follow(activity, "close:now"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void marketLinkOpensTheStoreOrFallsBackToTheWebStore() {
        WebViewActivity activity = show("title").get();
        String link = "market://details?id=com.example.game";
        assertTrue(follow(activity, link));
        // OnStore carries the market link unchanged, an ACTION_VIEW intent for it starts and the
        // activity finishes.
        assertTrue(unity.toString().contains("WebView.OnStore " + link + "\n"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(link, intent.getDataString());
        assertTrue(activity.isFinishing());

        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, so the market link can't open; the client then loads the web
        // store page for the same id over http and the activity stays open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebViewActivity noStore = show("title").get();
        assertTrue(follow(noStore, link));
        assertEquals("http://play.google.com/store/apps/details?id=com.example.game",
                shadowOf(webView(noStore)).getLastLoadedUrl());
        assertFalse(noStore.isFinishing());
    }

    @Test
    public void deeplinkOpensAsHttpsAndOtherLinksStayInTheWebView() {
        WebViewActivity activity = show("title").get();
        // An https link returns false, so the WebView loads it itself.
        assertFalse(follow(activity, "https://example.com/next"));
        assertFalse(activity.isFinishing());

        // The deeplink scheme is rewritten to https with host, path and query kept, so the id=7
        // page is sent as OnStore and opened in a view intent.
        assertTrue(follow(activity, "deeplink://example.com/game?id=7"));
        assertTrue(unity.toString().contains("WebView.OnStore https://example.com/game?id=7\n"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/game?id=7", intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorIsLoggedAndCertificateErrorCancelsTheLoad() {
        android.webkit.WebView view = webView(show("title").get());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Error code -2 and its description reach onReceivedError; only the description is
        // expected, at error level, under the WebViewPlugin tag.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", URL);
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("WebViewPlugin").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("net::ERR_NAME_NOT_RESOLVED", item.msg);

        // The one-element array lets the anonymous handler record the cancel; the SslError passed
        // is null.
        boolean[] cancelled = {false};
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void safeWrappersLogEveryCallAndSurviveANullIntent() {
        show("title");
        // Starting the activity through the safe wrapper logs the call's JVM signature under the
        // SafeDK tag.
        assertTrue(ShadowLog.getLogsForTag("SafeDK").stream().anyMatch(item -> item.msg.equals(
                "SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")));

        // Given a null intent, the put and flag wrappers return a non-null object, safeGetExtras
        // returns an empty result, and safeStartActivity starts nothing.
        assertNotNull(WebView.safePutStringExtra(null, "url", URL));
        assertNotNull(WebView.safePutIntExtra(null, "orientation", 1));
        assertNotNull(WebView.safeAddFlags(null, Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(WebViewActivity.safeGetExtras(null).isEmpty());
        WebView.safeStartActivity(unityPlayerActivity, null);
        assertNull(shadowOf(unityPlayerActivity).getNextStartedActivity());
    }
}
