/*
 * Handles download requests from the WebView. Blob URLs exist only inside the page, so they are
 * turned into a script run in the WebView that sends the data back through the JavaScript bridge.
 * Other URLs are queued with the system DownloadManager using the WebView's cookies and user
 * agent, so the server sees the same session.
 */
package app.selnelin.android.web.listener;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import app.selnelin.android.activities.MainActivity;
import app.selnelin.android.web.client.JavaScriptInterface;

public class SelnelinDownloadListener implements DownloadListener {

    private MainActivity mainActivity;
    private WebView myWebView;

    public SelnelinDownloadListener(MainActivity mainActivity, WebView myWebView) {
        this.mainActivity = mainActivity;
        this.myWebView = myWebView;
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {

        if (url.startsWith("blob:")) {
            myWebView.loadUrl(JavaScriptInterface.getBase64StringFromBlobUrl(url));
            return;

        } else {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            // Passing the WebView cookies lets downloads that depend on the logged-in session
            // succeed.
            String cookie = CookieManager.getInstance().getCookie(url);
            request.addRequestHeader("cookie", cookie);
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading file...");
            request.setMimeType(mimetype);

            // The file name is the last path segment, e.g. "report.pdf" from
            // ".../files/report.pdf". A query string stays part of it, and a URL ending in "/"
            // gives the previous segment because split drops trailing empty strings.
            String[] url2Arr = url.split("/");
            String fileName = url2Arr[url2Arr.length - 1];

            request.setTitle(fileName);

            Toast.makeText(mainActivity, url, Toast.LENGTH_LONG).show();

            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file goes to the public Downloads folder, and the system notification stays
            // visible after the download completes.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager dm = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
        }
    }

}
