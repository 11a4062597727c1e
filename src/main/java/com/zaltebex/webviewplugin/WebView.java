/*
 * Opens WebViewActivity in a new task. The intent extras carry the page URL, title, close-button
 * label, layout choice and screen orientation, under the keys WebViewActivity reads back. Each
 * Intent operation goes through a static wrapper. The wrapper first writes a debug log line naming
 * the platform call it stands in for, then checks the intent for null before delegating.
 */
package com.zaltebex.webviewplugin;

import android.app.Activity;
import android.content.Intent;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class WebView {
    /**
     * orientation reaches setRequestedOrientation in WebViewActivity unchanged, so it must be one
     * of the ActivityInfo screen orientation values.
     */
    public static void show(Activity activity, String url, String title, String closeButton, String contentView, int orientation) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        safePutStringExtra(intent, "title", title);
        safePutStringExtra(intent, "closeButton", closeButton);
        safePutStringExtra(intent, "url", url);
        safePutStringExtra(intent, "contentView", contentView);
        safePutIntExtra(intent, "orientation", orientation);
        // The returned intents are ignored because putExtra and addFlags change the intent in
        // place. NEW_TASK starts the page activity in its own task.
        safeAddFlags(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        safeStartActivity(activity, intent);
    }

    // Logs the call and skips it when there is no intent to start
    public static void safeStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    // Logs the call and returns an empty placeholder intent when there is none
    public static Intent safeAddFlags(Intent intent, int flags) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->addFlags(I)Landroid/content/Intent;");

        // The flags are dropped when there is no intent.
        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        return intent.addFlags(flags);
    }

    public static Intent safePutStringExtra(Intent intent, String key, String value) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->putExtra(Ljava/lang/String;Ljava/lang/String;)Landroid/content/Intent;");

        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        return intent.putExtra(key, value);
    }

    /**
     * Like safePutStringExtra but for int values, which WebViewActivity reads with getInt.
     */
    public static Intent safePutIntExtra(Intent intent, String key, int value) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->putExtra(Ljava/lang/String;I)Landroid/content/Intent;");

        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        return intent.putExtra(key, value);
    }
}
