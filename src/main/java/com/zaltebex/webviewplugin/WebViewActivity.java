/*
 * Shows one web page in an embedded WebView, set up from the extras that WebView.show puts on the
 * launching intent. Progress is reported to Unity as messages to an object named WebView: OnOpen
 * on create, OnClose on destroy, and OnStore when a store or deeplink URL is followed. The
 * WebViewClient intercepts the schemes close, market and deeplink, and each of them finishes the
 * activity or swaps the page. Every other URL loads inside the view. Each extra is read through
 * safeGetExtras, which logs every access.
 */
package com.zaltebex.webviewplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

public class WebViewActivity extends Activity {
    @Override
    protected void onDestroy() {
        // The URL comes from the launch extras again, so OnClose reports the page first opened
        // even after the user navigated elsewhere.
        UnityPlayer.UnitySendMessage("WebView", "OnClose", safeGetExtras(getIntent()).getString("url"));
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt gives 0 when the extra is missing, which is SCREEN_ORIENTATION_LANDSCAPE.
        setRequestedOrientation(safeGetExtras(getIntent()).getInt("orientation"));
        // Only the exact string notitle picks the title-less layout; any other value uses the full
        // layout.
        if(safeGetExtras(getIntent()).getString("contentView").equals("notitle")) {
            setContentView(R.layout.activity_web_view_notitle);
        } else {
            setContentView(R.layout.activity_web_view);
        }
        setTitle(safeGetExtras(getIntent()).getString("title"));
        // The title text and close-button label are set only for the full layout, the same test as
        // the branch above.
        if(!safeGetExtras(getIntent()).getString("contentView").equals("notitle")) {
            TextView title = findViewById(R.id.title);
            title.setText(safeGetExtras(getIntent()).getString("title"));
            Button closeButton = findViewById(R.id.closeButton);
            closeButton.setText(safeGetExtras(getIntent()).getString("closeButton"));
        }
        final String url = safeGetExtras(getIntent()).getString("url");
        // OnOpen is sent before the page begins loading and carries the requested URL.
        UnityPlayer.UnitySendMessage("WebView", "OnOpen", url);

        android.webkit.WebView webView = findViewById(R.id.webView);
        // JavaScript, image loading and DOM storage are turned on, and media may play without a
        // user tap.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient() {
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged under the tag WebViewPlugin; Unity gets no message
                // for them.
                Log.e("WebViewPlugin", description);
            }

            @Override
            public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
                // the default handling cancels loads with certificate errors
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                Uri uri = Uri.parse(url);
                // A close link finishes the activity, which leads to onDestroy sending OnClose.
                // Returning true keeps the WebView from trying to load it.
                if(uri.getScheme().equals("close")) {
                    finish();
                    return true;
                }
                // A market link is reported as OnStore and then handed to an outside app through
                // ACTION_VIEW. The activity finishes only if that start succeeds.
                if(uri.getScheme().equals("market")) {
                    UnityPlayer.UnitySendMessage("WebView", "OnStore", url);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        safeSetData(intent, Uri.parse(url));
                        safeLaunchActivity((Activity) view.getContext(), intent);
                        finish();
                        return true;
                    } catch (ActivityNotFoundException e) {
                        view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                    }
                    // This is reached only when no activity handled the market intent; the web
                    // store page loads in place of the link.
                    return true;
                }
                if(uri.getScheme().equals("deeplink")) {
                    final Uri.Builder builder = uri.buildUpon();
                    builder.scheme("https");
                    uri = builder.build();
                    UnityPlayer.UnitySendMessage("WebView", "OnStore", uri.toString());
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    safeStartFromWebViewActivity(WebViewActivity.this, intent);
                    finish();
                    return true;
                }
                // Any other scheme returns false, so the WebView loads the URL itself.
                return false;
            }

            // Logs the call and skips it when there is no intent to start
            public static void safeLaunchActivity(Activity activity, Intent intent) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
                if (intent == null) {
                    return;
                }
                activity.startActivity(intent);
            }

            // Logs the call and returns an empty placeholder intent when there is none
            public static Intent safeSetData(Intent intent, Uri data) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->setData(Landroid/net/Uri;)Landroid/content/Intent;");
                if (intent == null) {
                    return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
                }
                return intent.setData(data);
            }

            // Same as safeLaunchActivity but typed to this activity; its log line names
            // WebViewActivity.startActivity.
            public static void safeStartFromWebViewActivity(WebViewActivity activity, Intent intent) {
                Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zaltebex/webviewplugin/WebViewActivity;->startActivity(Landroid/content/Intent;)V");
                if (intent == null) {
                    return;
                }
                activity.startActivity(intent);
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Finishing here, as with a close link, leads to onDestroy and the OnClose message.
     */
    public void onCloseButtonClick(final View view) {
        finish();
    }

    // Logs the call and returns an empty placeholder bundle when there is no intent
    public static Bundle safeGetExtras(Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->getExtras()Landroid/os/Bundle;");

        if (intent == null) {
            return (Bundle) DexBridge.generateEmptyObject("Landroid/os/Bundle;");
        }
        return intent.getExtras();
    }
}
