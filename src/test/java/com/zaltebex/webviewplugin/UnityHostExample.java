/*
 * Drives WebView.show from a bare Robolectric activity, then builds WebViewActivity from the
 * intent that call started, so each print reflects what the activity made of those extras. The run
 * ends by closing and destroying the activity.
 */
package com.zaltebex.webviewplugin;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part: calls WebView.show with the system properties url, title, closeButton,
 * contentView, orientation and link, launches the started activity and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Activity unityPlayerActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // orientation defaults to 1; a non-numeric value throws NumberFormatException before show
        // runs.
        WebView.show(unityPlayerActivity, System.getProperty("url"), System.getProperty("title"),
                System.getProperty("closeButton"), System.getProperty("contentView"),
                Integer.parseInt(System.getProperty("orientation", "1")));
        // Null here if show started nothing; the activity only runs once this intent is handed to
        // buildActivity.
        Intent started = shadowOf(unityPlayerActivity).getNextStartedActivity();
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, started).setup();
        WebViewActivity activity = controller.get();
        android.webkit.WebView webView = activity.findViewById(R.id.webView);
        TextView title = activity.findViewById(R.id.title);
        TextView closeButton = activity.findViewById(R.id.closeButton);
        // Title and close button appear together, as the notitle layout in WebViewPluginTest lacks
        // both.
        if (title != null) {
            System.out.println("title: " + title.getText() + ", close button: " + closeButton.getText());
        } else {
            System.out.println("layout without title");
        }
        System.out.println("orientation: " + activity.getRequestedOrientation());
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());

        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            // Calling the client directly stands for a tapped link; true means the activity took
            // the link over, and any intent it started is read from its shadow.
            boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            System.out.println("link " + link + " handled: " + handled);
            System.out.println("started: " + (intent == null ? "none" : intent.getAction() + " " + intent.getData()));
            System.out.println("finishing: " + activity.isFinishing());
        }
        // Without a close button, finish lets the lifecycle below still run to destroy.
        if (closeButton != null) {
            closeButton.performClick();
        } else {
            activity.finish();
        }
        controller.pause().stop().destroy();
    }
}
