package es.fenralio.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.a_2;
import com.google.android.gms.iid.e;

import java.io.IOException;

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
                a_2 instanceID = a_2.c(this);
                // This exception, like any other here, is swallowed by the catch below, and then
                // no token is saved.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    throw new IOException("MAIN_THREAD");
                }
                String storedToken = a_2.c.a("appVersion");
                // The cached token is reused only when the stored appVersion equals a_2.h and
                // lastToken is at most 604800 s (7 days) old. A token stamped 8 days ago is
                // fetched again.
                boolean shouldGet = storedToken == null || !storedToken.equals(a_2.h);

                if (!shouldGet) {
                    String storedTime = a_2.c.a("lastToken");
                    if (storedTime == null) {
                        shouldGet = true;
                    } else {
                        // A non-numeric stored value throws, which ends the run without saving.
                        Long lastTime = Long.parseLong(storedTime);
                        if ((System.currentTimeMillis() / 1000L) - lastTime > 604800L) {
                            shouldGet = true;
                        } else {
                            shouldGet = false;
                        }
                    }
                }
                String token;
                if (!shouldGet) {
                    token = a_2.c.a(instanceID.f, "YOUR_GCM_SENDER_ID", "GCM");
                } else {
                    token = null;
                }

                if (token == null) {
                    Bundle extras = new Bundle();
                    // extras starts empty, so store is true and the fetched token is cached.
                    boolean store = extras.getString("ttl") == null;
                    if ("jwt".equals(extras.getString("type"))) {
                        store = false;
                    }

                    extras.putString("scope", "GCM");
                    extras.putString("sender", "YOUR_GCM_SENDER_ID");
                    String subtype;
                    if ("".equals(instanceID.f)) {
                        subtype = "YOUR_GCM_SENDER_ID";
                    } else {
                        subtype = instanceID.f;
                    }

                    if (!extras.containsKey("legacy.register")) {
                        extras.putString("subscription", "YOUR_GCM_SENDER_ID");
                        extras.putString("subtype", subtype);
                        extras.putString("X-subscription", "YOUR_GCM_SENDER_ID");
                        extras.putString("X-subtype", subtype);
                    }

                    token = e.a(a_2.d.a(extras, instanceID.a()));
                    if (token != null && store) {
                        a_2.c.a(instanceID.f, "YOUR_GCM_SENDER_ID", "GCM", token, a_2.h);
                    }
                }

                // Reached only without an exception. The token saved here may be null if the
                // request returned none.
                GcmUtils.saveToken(this, token);
            }
        } catch (Exception e) {
        }
    }
}
