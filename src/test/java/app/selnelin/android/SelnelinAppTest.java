/*
 * Robolectric tests that launch MainActivity and drive its web view by hand. They call the
 * client's shouldOverrideUrlLoading and onPageFinished, the download listener and the
 * intercom_init bridge, then read the effects back from the Intercom stub, started intents,
 * toasts, DownloadManager requests, files in Downloads and posted notifications. Every test starts
 * from launch(), which must redirect storage and make async tasks run inline before the activity
 * is created.
 */
package app.selnelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.selnelin.android.activities.MainActivity;
import app.selnelin.android.web.client.JavaScriptInterface;

import io.intercom.android.sdk.Intercom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SelnelinAppTest {

    /**
     * A data URI whose decoded payload is exactly the text that assertPdfSavedWithNotification
     * expects to find in the saved file.
     */
    private static final String PDF = "data:application/pdf;base64,JVBERi0xLjQgdGVzdA==";
    /**
     * A complete configuration with iw_enabled true. pageJsonSignsUserIntoMessengerWithHash
     * expects each of its values to reach the stub.
     */
    private static final String SIGNED_IN_JSON = "{\"user_id\":\"42\",\"iw_enabled\":true,\"name\":\"Ada\","
            + "\"email\":\"ada@example.com\",\"phone\":\"+15550100\"}";

    private MainActivity activity;
    private WebView webView;
    /**
     * The shadow exposes the last loaded URL, the client, the download listener and the bridge,
     * none of which a WebView returns itself.
     */
    private ShadowWebView web;

    @Before
    public void launch() throws Exception {
        // On a device Downloads lies under external storage; FileProvider keeps the roots of an earlier test
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The field is private and static, so reflection is needed, and get(null) reads the static
        // map.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Makes AsyncTask work run at once on the calling thread, so a test only has to idle the
        // main looper to see a save finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // setupActivity runs create, start and resume, so onCreate has already loaded the app URL
        // when each test begins.
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.web_view);
        web = shadowOf(webView);
    }

    @Test
    public void startInitialisesMessengerLoadsAppAndShowsPageOnceLoaded() {
        assertEquals(activity.getString(R.string.intercom_api_key), Intercom.client().apiKey);
        assertEquals(activity.getString(R.string.intercom_app_id), Intercom.client().appId);
        assertEquals(activity.getString(R.string.selnelin_url), web.getLastLoadedUrl());
        // The web view stays hidden until the page reports that it has finished loading.
        assertEquals(View.GONE, webView.getVisibility());

        // Robolectric never finishes a page load, so the test fires onPageFinished itself.
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_image).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void appAndJoinLinksLoadInAppOthersOpenInBrowser() {
        String appUrl = activity.getString(R.string.selnelin_url) + "settings";
        // A return of true means the client handled the link itself; the last loaded URL shows
        // that it loaded the link in the view.
        assertTrue(navigate(appUrl));
        assertEquals(appUrl, web.getLastLoadedUrl());
        String joinUrl = activity.getString(R.string.selnelin_join_url) + "room";
        // The open-url prefix is stripped, so the join link behind it loads in the app rather than
        // in a browser.
        navigate(activity.getString(R.string.selnelin_open_url) + joinUrl);
        assertEquals(joinUrl, web.getLastLoadedUrl());

        navigate("https://elsewhere.example/page");
        assertViewed("https://elsewhere.example/page");
        navigate(activity.getString(R.string.selnelin_open_url) + "https://elsewhere.example/other");
        assertViewed("https://elsewhere.example/other");
        // The external links were handed to a browser, so the view still shows the join link.
        assertEquals(joinUrl, web.getLastLoadedUrl());

        // With checkActivities(true), starting an intent that no activity resolves throws instead
        // of being recorded, so the app's no-app toast path is exercised.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(navigate("nohandler:page"));
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataUriBehindOpenUrlIsSavedWithOpenFileNotification() throws Exception {
        navigate(activity.getString(R.string.selnelin_open_url) + PDF);
        assertPdfSavedWithNotification();
    }

    @Test
    public void officeDocumentIsSavedUnderItsExtensionInAnyLocale() throws Exception {
        // Switching the default locale checks that the extension and MIME type do not depend on
        // the locale.
        Locale.setDefault(Locale.JAPAN);
        String docx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        bridge().getBase64FromBlobData("data:" + docx + ";base64,UEsDBA==");
        shadowOf(Looper.getMainLooper()).idle();
        // The download notification is posted with id 1 here, as in
        // assertPdfSavedWithNotification.
        Intent open = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();
        assertTrue(open.getData().getLastPathSegment().endsWith(".docx"));
        assertEquals(docx, open.getType());
    }

    @Test
    public void blobDownloadRunsScriptWhoseBridgeCallSavesTheFile() throws Exception {
        String blob = "blob:https://app.selnelin.example/5f1c";
        // A blob URL is not downloaded directly. The listener loads a javascript: URL that fetches
        // the blob and passes it to the bridge as base64, and the test plays that page part by
        // calling the bridge with PDF.
        web.getDownloadListener().onDownloadStart(blob, "agent", "", "application/pdf", 13);
        String script = web.getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("xhr.open('GET', '" + blob + "', true);"));
        assertTrue(script.contains("intercom_init.getBase64FromBlobData(base64data);"));

        bridge().getBase64FromBlobData(PDF);
        assertPdfSavedWithNotification();
    }

    @Test
    public void fileLinkIsEnqueuedWithCookieAgentTitleAndType() {
        // The title must be the last path segment as it stands. For example,
        // my%20docs/report+1.pdf gives report+1.pdf, with the plus kept and not turned into a
        // space.
        String url = "https://files.selnelin.example/my%20docs/report+1.pdf";
        CookieManager.getInstance().setCookie(url, "session=abc");
        web.getDownloadListener().onDownloadStart(url, "agent/1.0", "attachment", "application/pdf", 13);

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        // The header names are compared exactly, as lowercase cookie and as User-Agent.
        assertTrue(request.getRequestHeaders().contains(Pair.create("cookie", "session=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "agent/1.0")));
        assertEquals("report+1.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
    }

    @Test
    public void pageJsonSignsUserIntoMessengerWithHash() {
        bridge().receiveMessageFromJS(SIGNED_IN_JSON);
        Intercom messenger = Intercom.client();
        assertEquals(Intercom.Visibility.VISIBLE, messenger.launcherVisibility);
        assertEquals("42", messenger.userId);
        assertEquals("42", messenger.userAttributes.userId);
        assertEquals("Ada", messenger.userAttributes.name);
        assertEquals("ada@example.com", messenger.userAttributes.email);
        assertEquals("+15550100", messenger.userAttributes.phone);
        // echo -n 42 | openssl dgst -sha256 -hmac placeholder_hmac_secret
        assertEquals("e6a6f64808a4b2aaf8484ea475bcf14e6e57d2afea5b5614f958220e6bb96d0d", messenger.userHash);
    }

    @Test
    public void malformedJsonLogsErrorAndSignsNobodyIn() {
        // Truncated JSON, so parsing fails before any field is read.
        bridge().receiveMessageFromJS("{\"user_id\":");
        Intercom messenger = Intercom.client();
        assertEquals("error", messenger.events.get(0).getKey());
        assertTrue(messenger.events.get(0).getValue().containsKey("intercom_conf_error"));
        assertEquals("conf error", ShadowToast.getTextOfLatestToast());
        // The error path neither registers a user nor touches the launcher, so both stay at the
        // stub's initial null.
        assertNull(messenger.userId);
        assertNull(messenger.launcherVisibility);
    }

    @Test
    public void disabledOrAnonymousConfHidesLauncherAndLogsOut() {
        // The three cases are: disabled, iw_enabled missing, and user_id missing. Each one follows
        // a full sign-in, so the test proves that logout cleared the user rather than that no user
        // was ever set.
        for (String json : new String[]{"{\"user_id\":\"42\",\"iw_enabled\":false}",
                "{\"user_id\":\"42\"}", "{\"iw_enabled\":true}"}) {
            bridge().receiveMessageFromJS(SIGNED_IN_JSON);
            bridge().receiveMessageFromJS(json);
            assertEquals(json, Intercom.Visibility.GONE, Intercom.client().launcherVisibility);
            assertNull(json, Intercom.client().userId);
        }
    }

    @Test
    public void dataNotMatchingPatternOrUndecodableSavesNothing() throws Exception {
        // The first URI has no subtype, so it fails the pattern; the second has a payload that
        // cannot be decoded.
        bridge().getBase64FromBlobData("data:application;base64,JVBERi0x");
        bridge().getBase64FromBlobData("data:application/pdf;base64,JVBER");
        shadowOf(Looper.getMainLooper()).idle();
        String[] saved = downloads().list();
        // File.list returns null when the Downloads directory was never created, which also counts
        // as nothing saved.
        assertTrue(saved == null || saved.length == 0);
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void blobScriptOnlyForBlobUrlsWithUrlKeptInsideItsString() {
        // Any URL without the blob: scheme yields a script that only logs.
        assertEquals("javascript: console.log('Not a Blob URL');",
                JavaScriptInterface.getBase64StringFromBlobUrl("https://app.selnelin.example/a"));
        // The percent-encoded quote must come out escaped as \' so that it cannot end the
        // single-quoted JavaScript string early.
        assertTrue(JavaScriptInterface.getBase64StringFromBlobUrl("blob:https://app.selnelin.example/a%27b")
                .contains("xhr.open('GET', 'blob:https://app.selnelin.example/a\\'b', true);"));
    }

    private boolean navigate(String url) {
        return web.getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private void assertViewed(String url) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // browser launch in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
    }

    private JavaScriptInterface bridge() {
        // Returns the same object that onCreate registered under intercom_init.
        return (JavaScriptInterface) web.getJavascriptInterface("intercom_init");
    }

    private File downloads() {
        // This is the directory that launch() moved under external storage.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void assertPdfSavedWithNotification() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one file with the Selnelin_download_ prefix and a .pdf extension must exist.
        File[] saved = downloads().listFiles((dir, name) -> name.startsWith("Selnelin_download_") && name.endsWith(".pdf"));
        assertEquals(1, saved.length);
        assertEquals("%PDF-1.4 test", new String(Files.readAllBytes(saved[0].toPath())));

        Notification notification = notifications().getNotification(1);
        assertEquals("Open file", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is opened through a FileProvider content URI rather than a file path.
        assertEquals("app.selnelin.android.fileProvider", open.getData().getAuthority());
        assertEquals(saved[0].getName(), open.getData().getLastPathSegment());
        assertEquals("application/pdf", open.getType());
    }
}
