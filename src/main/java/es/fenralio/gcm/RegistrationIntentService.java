package es.fenralio.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {
    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so until an unregister has succeeded, every registration first
        // unregisters.
        if (sharedPreferences.getBoolean("KEY_UNREGISTER_FAILED", true)) {
            GcmUtils.unregister("RegIntentService", this);
        }
        try {
            // String literals are interned, so this is the same lock GcmUtils.unregister takes
            // when passed "RegIntentService".
            synchronized ("RegIntentService") {
                // On the main thread this throws, like any other failure here logged by the
                // catch below, and then no token is saved.
                String token = InstanceID.getInstance(this).getToken("YOUR_GCM_SENDER_ID", "GCM", null);

                // Reached only without an exception. The token saved here may be null if the
                // request returned none.
                GcmUtils.saveToken(this, token);
            }
        } catch (Exception e) {
            Log.e("RegIntentService", "Token request failed", e);
        }
    }
}
