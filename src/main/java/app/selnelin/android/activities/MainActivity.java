/*
 * Sets up the app's only screen. On Android O and later it first registers the notification
 * channel that download notifications use. It then gives the web view JavaScript, the app's own
 * client, a download listener and a JavaScript bridge, and only after all of that loads the app's
 * URL. The order matters because the first page load and any early download must already go
 * through these handlers.
 */
package app.selnelin.android.activities;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import app.selnelin.android.R;
import app.selnelin.android.web.client.JavaScriptInterface;
import app.selnelin.android.web.client.SelnelinWebViewClient;
import app.selnelin.android.web.listener.SelnelinDownloadListener;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Notification channels exist only from API 26. Registering the channel here, before
        // anything can download, means a download notification always has a channel to be posted
        // to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.download_notification_channel_id),
                    getString(R.string.download_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new SelnelinWebViewClient(this));
        webView.setDownloadListener(new SelnelinDownloadListener(this, webView));
        // The page reaches the bridge's methods under the name intercom_init. The blob download
        // script relies on this name when it calls intercom_init.getBase64FromBlobData.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "intercom_init");
        webView.loadUrl(getString(R.string.selnelin_url));
    }

}
