/*
 * Initializes the Intercom SDK once per process at application start, using the API key and app id
 * held in string resources.
 */
package app.selnelin.android;

import android.app.Application;

import io.intercom.android.sdk.Intercom;

public class SelnelinApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Intercom.initialize(this, getResources().getString(R.string.intercom_api_key),
                getResources().getString(R.string.intercom_app_id));
    }

}
