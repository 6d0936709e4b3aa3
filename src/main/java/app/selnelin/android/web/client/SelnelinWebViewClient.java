/*
 * Keeps navigation to the app's own site inside the WebView and sends everything else elsewhere.
 * Links carrying the open-url prefix have it stripped: join links then load in place, application
 * data URLs go to FileDownloader and the rest open in an external app. It also swaps the loading
 * image for the WebView when a page finishes.
 */
package app.selnelin.android.web.client;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.selnelin.android.R;
import app.selnelin.android.activities.MainActivity;
import app.selnelin.android.web.async.FileDownloader;

public class SelnelinWebViewClient extends WebViewClient {

    private MainActivity mainActivity;

    public SelnelinWebViewClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith(mainActivity.getResources().getString(R.string.selnelin_url))) {
            view.loadUrl(url);
        } else if (url.startsWith(mainActivity.getResources().getString(R.string.selnelin_open_url))) {
            // replace removes every occurrence of the prefix, not only the leading one.
            url = url.replace(mainActivity.getResources().getString(R.string.selnelin_open_url), "");
            if (url.startsWith(mainActivity.getResources().getString(R.string.selnelin_join_url))) {
                view.loadUrl(url);
            } else {
                if (url.startsWith("data:application/")) {
                    new FileDownloader(mainActivity).execute(url);
                } else {
                    openInBrowser(url);
                }
            }
        } else {
            openInBrowser(url);
        }
        // Returning true means the WebView never loads the URL on its own, so in-app pages load
        // only through the explicit loadUrl calls above.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // This runs after every page load, so the loading image stays hidden after the first one.
        mainActivity.findViewById(R.id.loading_image).setVisibility(View.GONE);
        mainActivity.findViewById(R.id.web_view).setVisibility(View.VISIBLE);
    }

    private void openInBrowser(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            mainActivity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mainActivity, "No app can open this link", Toast.LENGTH_LONG).show();
        }
    }
}
