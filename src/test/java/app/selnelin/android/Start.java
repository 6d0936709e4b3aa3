/*
 * Finds the launcher activity through the package's launch intent instead of naming a class, and
 * builds it through resume. It then fires onPageFinished by hand and prints the visibility of the
 * loading image and the web view, along with the last loaded URL.
 */
package app.selnelin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, not a test: launches the app in Robolectric as a phone's launcher would, plays the web view's
 * part that Robolectric doesn't (the page has finished loading) and prints what the screen shows.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // This gives null if the manifest declares no launcher activity, and the next line then
        // fails with a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launch component is not an Activity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        WebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());

        System.out.println("loading_image: " + shown(activity.findViewById(R.id.loading_image)));
        System.out.println("web_view: " + shown(webView));
        System.out.println("loaded: " + shadow.getLastLoadedUrl());
    }

    private static String shown(View view) {
        // Any state other than VISIBLE, including INVISIBLE, prints as gone.
        return view.getVisibility() == View.VISIBLE ? "visible" : "gone";
    }
}
