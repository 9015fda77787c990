/*
 * Checks the two ways a session ends: the settings screen's logout, and a stored token the server
 * refuses. Each ends with an intent to LoginActivity and no token left in the default preferences.
 * Screens opened with open() are kept in screens. openLogin destroys them, waits until the server
 * stops receiving requests, then opens and closes the login screen, which must leave
 * AppUtils.loggingOut false.
 */
package es.fenralio.schoolmates.start;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.MainActivity;
import es.fenralio.schoolmates.main.SettingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log out from the settings, and a stored session that the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    /**
     * Controllers from open(), destroyed by openLogin before the login screen is created.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        Harness.server();
        // Set by a logout in an earlier test of this JVM until a LoginActivity opens.
        AppUtils.loggingOut = false;
    }

    @Test
    public void logoutFromSettingsClearsTheLoginClosesTheScreensAndOpensLogin() {
        // The new account is signed in before the screens are built, so MainActivity opens with a
        // session.
        Harness.signIn(RuntimeEnvironment.getApplication(), "out" + System.nanoTime() + "@school.example");
        MainActivity main = open(MainActivity.class, null);
        SettingActivity settings = open(SettingActivity.class, null);
        settings.findViewById(R.id.btnLogout).performClick();
        LoginActivityTest.click(LoginActivityTest.shownAlert(), DialogInterface.BUTTON_POSITIVE);

        // The intent is taken from the settings screen, which started it when the logout was
        // confirmed.
        Intent toLogin = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // The token key is removed, not merely emptied, so contains is false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("token"));
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
        openLogin(toLogin);
    }

    @Test
    public void aSessionTheServerRefusesLeadsFromTheLauncherBackToLogin() {
        Harness.signIn(RuntimeEnvironment.getApplication(), "stale" + System.nanoTime() + "@school.example");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", "0123456789abcdef0123456789abcdef").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of looper time let the splash's delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        MainActivity main = open(MainActivity.class, toMain);
        // With the refused token, MainActivity starts LoginActivity by itself; the wait allows up
        // to 15 seconds.
        assertTrue(Harness.waitFor(() -> LoginActivityTest.started(main, LoginActivity.class), 15000));
        assertTrue(main.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("token"));
        openLogin(shadowOf(main).getNextStartedActivity());
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Ends the logout as the device would: the finished screens are destroyed (the main screen's
     * poll timers stop), their requests still out come back (each refused one logs out again),
     * then the login screen the logout asked for opens.
     */
    private void openLogin(Intent intent) {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Stops once the received count has not changed for over 500 ms, or after 5 seconds at
        // most.
        long end = System.currentTimeMillis() + 5000;
        // -1 differs from any size, so the first reading starts the quiet timer.
        int count = -1;
        long since = 0;
        while (System.currentTimeMillis() < end) {
            // The condition never holds, so the call only serves as a pause of about 100 ms.
            Harness.waitFor(() -> false, 100);
            int now = Harness.server().received().size();
            if (now != count) {
                count = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > 500) {
                break;
            }
        }
        // The login screen is created with the logout's intent and then closed; creating it is
        // what must reset loggingOut, as the assertion checks.
        Robolectric.buildActivity(LoginActivity.class, intent).setup().pause().stop().destroy();
        assertFalse(AppUtils.loggingOut);
    }
}
