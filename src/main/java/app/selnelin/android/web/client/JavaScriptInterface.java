/*
 * Exposes methods to the page's JavaScript for configuring Intercom from a JSON user description
 * and for receiving blob downloads as data URLs. It also builds the script that fetches a blob
 * URL. receiveMessageFromJS either identifies the user and shows the launcher, or hides it and
 * logs out. getBase64StringFromBlobUrl produces a javascript: URL whose script reads the blob and
 * calls back into getBase64FromBlobData, which starts a FileDownloader. That script reaches this
 * object as intercom_init, so the bridge has to be registered under that name.
 */
package app.selnelin.android.web.client;

import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.selnelin.android.R;
import app.selnelin.android.activities.MainActivity;
import app.selnelin.android.util.JsonSerializer;
import app.selnelin.android.web.async.FileDownloader;
import app.selnelin.android.web.model.IntercomConf;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class JavaScriptInterface {

    private MainActivity mainActivity;

    public JavaScriptInterface(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @JavascriptInterface
    public void receiveMessageFromJS(String jsonConf) {

        // Null or empty input is ignored and leaves the current Intercom state unchanged.
        if (jsonConf != null && !jsonConf.isEmpty()) {
            IntercomConf intercomConf = null;
            try {
                intercomConf = JsonSerializer.deserialize(jsonConf, IntercomConf.class);
            } catch (Exception ex) {
                Map<String, Object> metaData = new HashMap<>();
                metaData.put("intercom_conf_error", ex);
                Intercom.client().logEvent("error", metaData);
                Toast.makeText(mainActivity, "conf error", Toast.LENGTH_LONG).show();
                return;
            }

            // The user is identified only when the user id is non-empty and iw_enabled is true. A
            // null flag counts as disabled, and every other case hides the launcher and logs out.
            if (intercomConf.getUser_id() != null && !intercomConf.getUser_id().isEmpty() &&
                    intercomConf.getIw_enabled() != null && intercomConf.getIw_enabled()) {

                Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);

                Registration registration = Registration.create().withUserId(intercomConf.getUser_id());
                Intercom.client().registerIdentifiedUser(registration);

                UserAttributes attributes = new UserAttributes.Builder()
                        .withUserId(intercomConf.getUser_id())
                        .withName(intercomConf.getName())
                        .withEmail(intercomConf.getEmail())
                        .withPhone(intercomConf.getPhone())
                        .build();
                // The hash is the HMAC of the same user id registered above, and it is null if
                // computing it failed.
                Intercom.client().setUserHash(getUserHash(intercomConf.getUser_id()));
                Intercom.client().updateUser(attributes);
                Intercom.client().getUnreadConversationCount();

            } else {
                Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
                Intercom.client().logout();

            }

        }
    }

    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) throws IOException {
        new FileDownloader(mainActivity).execute(base64Data);
    }

    public static String getBase64StringFromBlobUrl(String blobUrl) {
        // Any URL not starting with "blob" falls through to a script that only logs to the
        // console, and so does a decoding failure.
        if (blobUrl.startsWith("blob")) {
            try {
                // Escape the URL so it cannot break out of the JavaScript string literal
                String decodedUrl = URLDecoder.decode(blobUrl, "UTF-8")
                        .replace("\\", "\\\\").replace("'", "\\'");
                // The script runs in the page, where the blob URL is valid. It fetches the URL as
                // a Blob, converts it to a data URL with FileReader and passes that string to
                // getBase64FromBlobData. Responses other than 200 are dropped without any message.
                return "javascript: var xhr = new XMLHttpRequest();" +
                        "xhr.open('GET', '" + decodedUrl + "', true);" +
                        "xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {" +
                        "    if (this.status == 200) {" +
                        "        var blobPdf = this.response;" +
                        "        var reader = new FileReader();" +
                        "        reader.readAsDataURL(blobPdf);" +
                        "        reader.onloadend = function() {" +
                        "            base64data = reader.result;" +
                        "            intercom_init.getBase64FromBlobData(base64data);" +
                        "        }" +
                        "    }" +
                        "};" +
                        "xhr.send();";
            } catch (UnsupportedEncodingException e) {
            }
        }
        return "javascript: console.log('Not a Blob URL');";
    }

    /**
     * Returns the lowercase hex HMAC-SHA256 of the user id, keyed with a string resource. Each
     * byte gives two digits, so the 32-byte digest yields 64 characters, and b & 0xff makes a
     * negative byte such as -1 print as "ff".
     */
    private String getUserHash(String userId) {
        try {

            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(mainActivity.getResources().getString(R.string.intercom_hmac_hash).getBytes(), "HmacSHA256");
            mac.init(secret_key);

            byte[] digest = mac.doFinal(userId.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception ex) {
            Map<String, Object> metaData = new HashMap<>();
            metaData.put("intercom_user_hash_error", ex);
            Intercom.client().logEvent("error", metaData);
            Toast.makeText(mainActivity, "hmac hash error", Toast.LENGTH_LONG).show();
        }
        return null;
    }

}
