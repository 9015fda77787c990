/*
 * Checks where the launcher screen goes once its delay ends: to FirstGuideActivity on a fresh
 * install, to LoginActivity after AppUtils.markFirstUseDone, and nowhere if it is destroyed first.
 */
package es.fenralio.schoolmates.start;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.guide.FirstGuideActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void setUp() {
        Harness.server();
    }

    @Test
    public void freshInstallGoesToTheGuideThenToLogin() {
        // Robolectric gives each test empty preferences, so this first launch counts as a fresh
        // install.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // idleFor moves the main looper's clock on three seconds and runs the posts due in that
        // time, so the delay passes with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FirstGuideActivity.class.getName(), next.getComponent().getClassName());

        // Once the guide has been seen, the launcher goes to the login screen.
        AppUtils.markFirstUseDone(RuntimeEnvironment.getApplication());
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheSplashBeforeTheDelayOpensNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // Destroyed before the looper is advanced, so the assertion holds only if destroying the
        // splash cancels its delayed start.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
