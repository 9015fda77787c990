/*
 * Starts RegistrationIntentService whenever the instance ID token is refreshed, so that a new
 * token is fetched and saved.
 */
package es.fenralio.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public final void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
