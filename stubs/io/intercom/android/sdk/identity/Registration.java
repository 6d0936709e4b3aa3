// Stand-in for Intercom's Android SDK (see ../Intercom.java): the user that the app registers.
package io.intercom.android.sdk.identity;

public class Registration {

    /**
     * Public here, unlike the SDK class, so the stub Intercom can read it.
     */
    public String userId;

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

}
