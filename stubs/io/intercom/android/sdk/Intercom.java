// Stand-in for Intercom's Android SDK, whose hosted messenger can't be reached here: no network,
// it keeps what the app tells it so that a run can read it back.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Intercom {

    public enum Visibility { VISIBLE, GONE }

    private static Intercom client;

    public final String apiKey;
    public final String appId;
    public Visibility launcherVisibility;
    public String userId;
    public String userHash;
    public UserAttributes userAttributes;
    public final List<Map.Entry<String, Map<String, ?>>> events = new ArrayList<>();

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    /**
     * The stub ignores the application and only stores the two keys, whereas the SDK sets itself
     * up with that application.
     */
    public static void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(apiKey, appId);
    }

    public static Intercom client() {
        return client;
    }

    public void setLauncherVisibility(Visibility visibility) {
        launcherVisibility = visibility;
    }

    /**
     * The stub keeps only the user id, whereas the SDK registers the user with its messenger.
     */
    public void registerIdentifiedUser(Registration registration) {
        userId = registration.userId;
    }

    public void setUserHash(String hash) {
        userHash = hash;
    }

    public void updateUser(UserAttributes attributes) {
        userAttributes = attributes;
    }

    /** No conversation can reach this stand-in, so none is unread. */
    public int getUnreadConversationCount() {
        return 0;
    }

    public void logout() {
        userId = null;
        userHash = null;
        userAttributes = null;
    }

    public void logEvent(String name, Map<String, ?> metaData) {
        events.add(new AbstractMap.SimpleEntry<>(name, metaData));
    }

}
