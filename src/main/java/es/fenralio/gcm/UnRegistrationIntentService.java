package es.fenralio.gcm;

import android.app.IntentService;
import android.content.Intent;

public class UnRegistrationIntentService extends IntentService {
    public UnRegistrationIntentService() {
        super("UnRegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Uses its own lock string, so it does not wait for a running registration. The stored
        // token is dropped too, so the next MainActivity start registers again.
        GcmUtils.unregister("UnRegIntentService", this);
        GcmUtils.saveToken(this, "");
    }
}
