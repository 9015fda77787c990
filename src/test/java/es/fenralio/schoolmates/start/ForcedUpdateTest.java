/*
 * Makes the Harness server require Android version 99.0, then submits the login form so that its
 * request triggers the update prompt. The test presses the prompt's neutral Update button and
 * checks that it starts a market view intent while the prompt stays open. tearDown clears the
 * version requirement and the static dialog flag for the tests that follow.
 */
package es.fenralio.schoolmates.start;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.fenralio.R;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.network.HttpRequestTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A server that no longer serves this version (HTTP 426): the prompt's Update opens the store. */
@RunWith(RobolectricTestRunner.class)
public class ForcedUpdateTest {
    @After
    public void tearDown() {
        Harness.server().requireAndroidVersion(null);
        // The flag is static, so it would carry over to later tests in the same JVM unless it is
        // reset here.
        HttpRequestTask.updateDialogShown = false;
    }

    @Test
    public void upgradeRequiredPromptsAndUpdateOpensTheStorePage() {
        Harness.server().requireAndroidVersion("99.0");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLoginPage).performClick();
        // Waits for the login form to appear after the tap; the wait's result is not asserted.
        Harness.waitFor(() -> login.findViewById(R.id.btnDone) != null, 2000);
        login.findViewById(R.id.btnDone).performClick();

        AlertDialog prompt = LoginActivityTest.shownAlert();
        assertEquals(login.getString(R.string.update), prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=es.fenralio", store.getDataString());
        // The prompt stays open after Update is pressed.
        assertTrue(prompt.isShowing());
    }
}
