/*
 * Tests the e-mail registration form reached from the login screen's Register button, against the
 * Harness server. One test fills every field and checks the register RPC's arguments, then that
 * the new credentials pass auth. The other submits wrong forms step by step, checking which error
 * icons show and what each says when tapped, and that the request count never changes. Helpers
 * fill the account fields, set the birthday in the date picker, and answer the school picker and
 * year dialog; pickSchoolYearAndAgree is also used by the Facebook login test.
 */
package es.fenralio.schoolmates.start;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import es.fenralio.R;
import es.fenralio.schoolmates.Harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register by e-mail from the login screen's Register button, and the form's checks. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @Before
    public void setUp() {
        Harness.server();
    }

    @Test
    public void emailRegistrationSendsTheFormAndConfirms() {
        String email = "new" + System.nanoTime() + "@school.example";
        RegisterActivity register = openFromLogin();
        fillAccount(register, email, "abc123", "abc123");
        pickBirthday(register);
        pickSchoolYearAndAgree(register);
        register.findViewById(R.id.btnDone).performClick();

        // The confirmation dialog is closed with its neutral button, after which the register
        // screen finishes.
        LoginActivityTest.click(LoginActivityTest.shownAlert(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(register.isFinishing());
        // reduce((a, b) -> b) keeps the last matching request, so earlier register calls on the
        // same server are ignored.
        JsonArray args = Harness.server().received().stream()
                .filter(r -> r.has("function") && r.get("function").getAsString().equals("register"))
                .reduce((a, b) -> b).get().getAsJsonArray("args");
        // Only the text up to the first ]] is compared: e-mail, password, null, name, the gender
        // the test never sets, birthday 2000-01-02 from updateDate(2000, 0, 2) with its zero-based
        // month, then school 1 with year 1999 sent as 1999-01-01.
        assertEquals("[\"" + email + "\",\"abc123\",null,\"Sam Student\",\"female\",\"2000-01-02\",[[\"1\",\"1999-01-01\"]]",
                args.toString().substring(0, args.toString().indexOf("]]") + 2));
        // auth succeeding with the new e-mail and password shows the account was created.
        assertTrue(Harness.rpc(null, "auth", email, "abc123").get("result").getAsBoolean());
    }

    @Test
    public void formChecksStopRegistrationUntilEveryFieldIsRight() {
        RegisterActivity register = openFromLogin();
        // Request count before any submit; it must be the same at the end, so no refused form
        // reaches the server.
        int before = Harness.server().received().size();
        register.findViewById(R.id.btnDone).performClick();
        // An empty form shows these seven icons; the university icons are left out here and
        // checked once a department is entered.
        for (int id : new int[]{R.id.errEmail, R.id.errPassword, R.id.errPasswordRepeat, R.id.errUserName,
                R.id.errBirthday, R.id.errSecondarySchool, R.id.errSecondarySchoolYear}) {
            assertEquals(View.VISIBLE, register.findViewById(id).getVisibility());
        }
        assertEquals(register.getString(R.string.has_invalid_fields), ShadowToast.getTextOfLatestToast());

        // Malformed values, and a department without its university and year.
        fillAccount(register, "not-an-email", "abcdef", "abcdef");
        ((EditText) register.findViewById(R.id.txtUserName)).setText("   ");
        ((EditText) register.findViewById(R.id.txtDepartment)).setText("Physics");
        // abcdef is refused, while abc123 of the same length passes later, so the password rule
        // depends on the characters and not only the length; a name of spaces counts as empty.
        register.findViewById(R.id.btnDone).performClick();
        assertErrorSays(register, R.id.errEmail, R.string.invalid_email);
        assertErrorSays(register, R.id.errPassword, R.string.profile_hint_password);
        assertErrorSays(register, R.id.errUserName, R.string.error_no_empty_name);
        // A department on its own makes the university and its year required.
        assertErrorSays(register, R.id.errUniversity, R.string.error_required_field);
        assertErrorSays(register, R.id.errUniversityYear, R.string.error_required_field);
        ((EditText) register.findViewById(R.id.txtDepartment)).setText("");

        // Two valid passwords that differ: both fields report the mismatch.
        fillAccount(register, "x" + System.nanoTime() + "@school.example", "abc123", "abc124");
        register.findViewById(R.id.btnDone).performClick();
        assertErrorSays(register, R.id.errPasswordRepeat, R.string.password_not_matched);
        // errEmail is GONE once a valid address is entered, so an icon clears when its field
        // becomes right.
        assertEquals(View.GONE, register.findViewById(R.id.errEmail).getVisibility());

        // Everything else right but the terms unticked: the terms warning alone.
        ((EditText) register.findViewById(R.id.txtPasswordRepeat)).setText("abc123");
        pickBirthday(register);
        pickSchoolYearAndAgree(register);
        ((CheckBox) register.findViewById(R.id.cbAgree)).setChecked(false);
        register.findViewById(R.id.btnDone).performClick();
        // With every other field right, the unticked terms give only this toast.
        assertEquals(register.getString(R.string.register_warn_check_agree_box), ShadowToast.getTextOfLatestToast());
        // The condition never holds, so this waits about 300 ms, giving any request time to reach
        // the server before the count is compared.
        Harness.waitFor(() -> false, 300);
        assertEquals(before, Harness.server().received().size());
    }

    private static void assertErrorSays(RegisterActivity register, int icon, int message) {
        assertEquals(View.VISIBLE, register.findViewById(icon).getVisibility());
        // Tapping an error icon shows its message as the latest toast.
        register.findViewById(icon).performClick();
        assertEquals(register.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static RegisterActivity openFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnRegister).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        // The Register button starts RegisterActivity directly, and that intent is reused so the
        // form opens as it would from the login screen.
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    private static void fillAccount(RegisterActivity register, String email, String password, String repeat) {
        ((EditText) register.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) register.findViewById(R.id.txtPassword)).setText(password);
        ((EditText) register.findViewById(R.id.txtPasswordRepeat)).setText(repeat);
        ((EditText) register.findViewById(R.id.txtUserName)).setText("Sam Student");
    }

    private static void pickBirthday(RegisterActivity register) {
        register.findViewById(R.id.btnBirthday).performClick();
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog, 2000);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, as DatePicker months are zero-based, so this sets 2 January 2000.
        picker.updateDate(2000, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling applies the picked date to the form before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks secondary school 1 (the answer the school picker gives), the year the year picker
     * opens at (1999), and ticks the terms.
     */
    static void pickSchoolYearAndAgree(RegisterActivity register) {
        register.findViewById(R.id.txtCollege).performClick();
        // The school picker is started for a result; the test sends the reply itself with school
        // 1, so no picker screen runs.
        ShadowActivity.IntentForResult pick = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(2, pick.intent.getIntExtra("KEY_SCHOOL_TYPE", -1));
        // The reply carries the same type 2 that the request had.
        shadowOf(register).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("KEY_PICKED_SCHOOL_ID", 1L).putExtra("KEY_SCHOOL_TYPE", 2));
        register.findViewById(R.id.txtSecondarySchoolYear).performClick();
        // The year dialog's positive button keeps the year it opens at, checked below as 1999.
        LoginActivityTest.click(LoginActivityTest.shownAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1999", ((TextView) register.findViewById(R.id.txtSecondarySchoolYear)).getText().toString());
        ((CheckBox) register.findViewById(R.id.cbAgree)).setChecked(true);
    }
}
