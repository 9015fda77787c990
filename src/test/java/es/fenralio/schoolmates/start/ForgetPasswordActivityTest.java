/*
 * Opens the forgotten-password screen through the login form's link and drives its e-mail and
 * birthday fields against the Harness server. One test sends a valid reset and checks the
 * arguments of the forgot_password call. The other checks, in order, the invalid-email message,
 * the missing-birthday message and the server's refusal when the birthday does not match.
 */
package es.fenralio.schoolmates.start;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import es.fenralio.R;
import es.fenralio.schoolmates.Harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forgotten password, opened from the login form's "forgot password" link. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {
    @Before
    public void setUp() {
        Harness.server();
    }

    @Test
    public void emailAndBirthdaySendTheResetMail() {
        // A new address for each run, registered as an account before the screen opens.
        String email = "forgot" + System.nanoTime() + "@school.example";
        Harness.register(email);
        ForgetPasswordActivity screen = openFromLogin();
        ((EditText) screen.findViewById(R.id.txtEmail)).setText(email);
        // DatePicker months count from 0, so month 0 is January and the date sent is 2000-01-02.
        pickBirthday(screen, 2000, 0, 2);
        screen.findViewById(R.id.btnDone).performClick();

        // Pressing the neutral button on the success alert closes the screen.
        LoginActivityTest.click(LoginActivityTest.shownAlert(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(screen.isFinishing());
        // Takes the latest forgot_password call from the server log and compares its args array as
        // JSON text.
        assertEquals("[\"" + email + "\",\"2000-01-02\"]", Harness.server().received().stream()
                .filter(r -> r.has("function") && r.get("function").getAsString().equals("forgot_password"))
                .reduce((a, b) -> b).get().getAsJsonArray("args").toString());
    }

    @Test
    public void badEmailMissingBirthdayAndRefusalEachShowTheirMessage() {
        String email = "forgot" + System.nanoTime() + "@school.example";
        Harness.register(email);
        ForgetPasswordActivity screen = openFromLogin();
        ((EditText) screen.findViewById(R.id.txtEmail)).setText("not-an-email");
        screen.findViewById(R.id.btnDone).performClick();
        // The e-mail format is checked first, before any birthday is set.
        assertEquals(screen.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.txtEmail)).setText(email);
        screen.findViewById(R.id.btnDone).performClick();
        // With a valid e-mail but no birthday, the screen asks for the birthday.
        assertEquals(screen.getString(R.string.forgot_password_msg_enter_birthday), ShadowToast.getTextOfLatestToast());

        // Month 5 is June, which differs from the birthday used in the first test.
        pickBirthday(screen, 2001, 5, 6);
        screen.findViewById(R.id.btnDone).performClick();
        // The refusal comes from the server, so this waits up to 15 seconds for its message toast.
        assertTrue(Harness.waitFor(() -> "The e-mail address and birthday do not match an account"
                .equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertFalse(screen.isFinishing());
    }

    private static ForgetPasswordActivity openFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLoginPage).performClick();
        // Runs the work posted by the login page tap, so the forgot-password link exists before it
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.txtForgetPassword).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgetPasswordActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ForgetPasswordActivity.class, intent).setup().get();
    }

    private static void pickBirthday(ForgetPasswordActivity screen, int year, int month, int day) {
        screen.findViewById(R.id.txtBirthday).performClick();
        // The date dialog is shown through the main looper, so the looper is idled before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the picked date reaches the screen before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
