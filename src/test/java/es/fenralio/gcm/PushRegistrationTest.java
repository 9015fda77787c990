/*
 * Tests the GCM token's life cycle. A MainActivity start with no token stored starts
 * RegistrationIntentService, and the stored token then travels in requests to the stub server. A
 * token refresh registers again, while switching notifications off or logging out starts
 * UnRegistrationIntentService and clears the token. Services do not run on their own here: run()
 * pulls the app's started-service intents and runs the matching one by hand.
 */
package es.fenralio.gcm;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import es.fenralio.R;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.MainActivity;
import es.fenralio.schoolmates.main.SettingActivity;
import es.fenralio.schoolmates.start.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private Application app;

    @Before
    public void setUp() {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        Harness.signIn(app, "push" + System.nanoTime() + "@school.example");
    }

    /** Runs the next service of that class the app started; false if it started none. */
    private boolean run(Class<? extends android.app.IntentService> type) {
        Intent next;
        // Each intent read is used up: intents of other classes seen before a match are dropped,
        // and false means the app started no service of that class since the queue was last
        // drained.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (type.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildIntentService(type, next).create().handleIntent();
                return true;
            }
        }
        return false;
    }

    private String token() {
        // The default is "", so after an unregister the check against "" holds whether the key was
        // removed or emptied.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("gcm_token", "");
    }

    @Test
    public void mainScreenRegistersAndTheTokenGoesOutWithTheRequests() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(true, run(RegistrationIntentService.class));
        // The stored token has to equal what InstanceID hands out for the same sender and scope.
        assertEquals(InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null), token());

        // The next start, with a token stored, does not register again; its requests carry it.
        int before = Harness.server().received().size();
        // before counts the requests already received, so only requests sent after this second
        // start are searched for a gcm_token equal to the stored one.
        Robolectric.buildActivity(MainActivity.class).setup();
        // (Screens still open from before the token was stored may send without it.)
        assertTrue(Harness.waitFor(() -> Harness.server().received().stream().skip(before).anyMatch(o -> o.has("gcm_token")
                && o.get("gcm_token").isJsonPrimitive() && token().equals(o.get("gcm_token").getAsString())), 5000));
        // With a token already stored, this start queued no registration.
        assertFalse(run(RegistrationIntentService.class));

        // A token refresh from the push service registers again.
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent(InstanceIDListenerService.ACTION))
                .create().startCommand(0, 1);
        assertEquals(true, run(RegistrationIntentService.class));
    }

    @Test
    public void notificationsOffAndLogoutUnregister() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        run(RegistrationIntentService.class);
        String first = token();

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((SwitchCompat) settings.findViewById(R.id.cbNotificationCheck)).setChecked(false);
        // Unchecking the switch starts unregistration; once it has run, the stored token is "" and
        // InstanceID gives a value different from first.
        assertEquals(true, run(UnRegistrationIntentService.class));
        assertEquals("", token());
        // The push service forgot the token: asking again gives a new one.
        assertNotEquals(first, InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null));
        Robolectric.buildActivity(MainActivity.class).setup();
        // While notifications are off, a main-screen start does not register.
        assertFalse(run(RegistrationIntentService.class));

        // On again, the main screen registers; logging out unregisters.
        ((SwitchCompat) settings.findViewById(R.id.cbNotificationCheck)).setChecked(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(true, run(RegistrationIntentService.class));
        settings.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitFor(settings::isFinishing, 2000);
        assertEquals(true, run(UnRegistrationIntentService.class));
        assertEquals("", token());
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Once LoginActivity has been set up after logout, the auth token is gone from
        // preferences.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));
    }
}
