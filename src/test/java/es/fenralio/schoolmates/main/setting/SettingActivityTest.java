/*
 * Robolectric tests of SettingActivity against the Harness server. They cover the notification and
 * link-preview switches, the change-password checks, language choice, the version check, feedback,
 * the web pages, invite, the guide, logout and account deletion. Each test signs in a new account
 * whose e-mail carries a nanoTime tag, builds the activity, works its dialogs through latestDialog
 * and checks server calls through last. Both helpers are package-visible and also used by
 * FacebookSettingActivityTest. The tests treat "secret123" as the password Harness.signIn gives
 * the account.
 */
package es.fenralio.schoolmates.main.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.guide.InnerUserGuideActivity;
import es.fenralio.schoolmates.main.SettingActivity;
import es.fenralio.schoolmates.main.WebActivity;
import es.fenralio.schoolmates.start.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Preferences are read from the default SharedPreferences, where the screen is expected to
     * store its settings and the login token.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        Harness.server();
        AppUtils.loggingOut = false; // as the login screen leaves it after an earlier test's logout
    }

    @Test
    public void theFiveSwitchesPersist() {
        Harness.signIn(app, "sw" + System.nanoTime() + "@t.example");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each box is clicked once and its stored value must then be false, so each started on.
        int[] ids = {R.id.cbNotificationVibrate, R.id.cbPMEnable, R.id.cbPMVibrate, R.id.cbLinkPreview,
                R.id.cbNotificationCheck};
        for (int id : ids) {
            setting.findViewById(id).performClick();
        }
        // Each key is read with a default of true, so a key that was never written fails the check
        // as well.
        for (String key : new String[]{"KEY_NOTIFICATION_CHECK", "KEY_NOTIFICATION_VIBRATE",
                "KEY_PM_NOTIFICATION_ENABLE", "KEY_PM_NOTIFICATION_VIBRATE", "KEY_ENABLE_LINK_PREVIEW"}) {
            assertFalse(key, prefs.getBoolean(key, true));
        }
        // The static linkPreviewEnabled flag is expected to follow the stored link-preview
        // setting.
        assertFalse(SettingActivity.linkPreviewEnabled);
        // After the clicks the cbPMEnable box is disabled.
        assertFalse(setting.findViewById(R.id.cbPMEnable).isEnabled());

        // A second activity has to show the boxes unchecked from the stored values alone.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : ids) {
            assertFalse(((android.widget.Checkable) again.findViewById(id)).isChecked());
        }
    }

    @Test
    public void changePasswordChecksTheFieldsThenChangesIt() {
        String email = "pw" + System.nanoTime() + "@t.example";
        Harness.signIn(app, email);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.txtChangePassword).performClick();
        AlertDialog dialog = latestDialog();

        // The checks are hit in turn: an empty field, then a badly formed password, then a
        // mismatch. Each one shows its own toast.
        fill(dialog, "secret123", "", "");
        assertEquals(app.getString(R.string.setting_warn_empty_field), ShadowToast.getTextOfLatestToast());
        // "short" is expected to fail the password format check.
        fill(dialog, "secret123", "short", "short");
        assertEquals(app.getString(R.string.error_invalid_password_format), ShadowToast.getTextOfLatestToast());
        fill(dialog, "secret123", "newpass456", "newpass457");
        assertEquals(app.getString(R.string.password_not_matched), ShadowToast.getTextOfLatestToast());

        // The dialog stays open after each rejected try, so the same dialog is filled again.
        fill(dialog, "secret123", "newpass456", "newpass456");
        String done = app.getString(R.string.setting_password_changed);
        assertTrue(Harness.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The server accepting the new password proves the change was saved remotely.
        assertTrue(Harness.rpc(null, "auth", email, "newpass456").get("result").getAsBoolean());
    }

    @Test
    public void languageVersionAndFeedback() {
        String email = "fb" + System.nanoTime() + "@t.example";
        Harness.signIn(app, email);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();

        // Language: stored, and the screen restarts in it.
        setting.findViewById(R.id.txtLanguage).performClick();
        AlertDialog languages = latestDialog();
        // Item 1 of the language list is chosen. Only the presence of a stored value is checked,
        // not which language it is.
        languages.getListView().performItemClick(null, 1, 1);
        assertNotNull(prefs.getString("KEY_LOCALIZATION", null));
        // Choosing a language finishes the screen and starts SettingActivity again.
        assertTrue(setting.isFinishing());
        assertEquals(SettingActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        // Version check: the server's version is this app's, so the dialog says it is up to date.
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_version).performClick();
        // The wait is for a dialog other than the language one that is also showing, since the
        // version dialog appears after a server reply.
        assertTrue(Harness.waitFor(() -> latestDialog() != languages && latestDialog().isShowing(), 5000));
        // Up-to-date is shown and the latest-version line is hidden.
        assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.txtUpToDate).getVisibility());
        assertEquals(View.GONE, latestDialog().findViewById(R.id.txtLatestVersion).getVisibility());

        // Feedback: the form comes filled with the user's name and e-mail, and is sent.
        AlertDialog version = latestDialog();
        setting.findViewById(R.id.setting_feedback).performClick();
        assertTrue(Harness.waitFor(() -> latestDialog() != version && latestDialog().isShowing(), 5000));
        AlertDialog feedback = latestDialog();
        // The e-mail field comes filled in with the account's e-mail.
        assertEquals(email, ((TextView) feedback.findViewById(R.id.txtEmail)).getText().toString());
        ((EditText) feedback.findViewById(R.id.txtFeedBack)).setText("Nice app");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String sent = app.getString(R.string.feedback_sent);
        assertTrue(Harness.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 5000));
        // send_feedback carries the e-mail as argument 1 and the text as argument 2.
        JsonArray args = last("send_feedback").getAsJsonArray("args");
        assertEquals(email, args.get(1).getAsString());
        assertEquals("Nice app", args.get(2).getAsString());
    }

    @Test
    public void pagesInviteAndGuideOpenTheirScreens() throws Exception {
        Harness.signIn(app, "pg" + System.nanoTime() + "@t.example");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        int[] items = {R.id.setting_statement_of_right, R.id.setting_open_source, R.id.setting_data_policy};
        for (int i = 0; i < items.length; i++) {
            setting.findViewById(items[i]).performClick();
            Intent page = shadowOf(setting).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
            WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
            // The WebView shadow reports the last URL loaded, which is expected to point into the
            // app's assets.
            String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
            // The asset prefix is cut off to get a path under assets. Opening it and reading one
            // byte shows the file exists and is not empty.
            try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
                assertTrue(in.read() >= 0);
            }
        }

        setting.findViewById(R.id.setting_invite).performClick();
        // Invite item 1 opens the system share chooser wrapping an ACTION_SEND intent.
        latestDialog().getListView().performItemClick(null, 1, 1);
        Intent chooser = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        setting.findViewById(R.id.setting_guide).performClick();
        assertEquals(InnerUserGuideActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutClearsTheLoginAndOpensTheLoginScreen() {
        Harness.signIn(app, "lo" + System.nanoTime() + "@t.example");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.btnLogout).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the queued logout work before the token is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs.getString("token", null));
        assertTrue(setting.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAccountReportsAFailureAndLogsOutOnSuccess() {
        String email = "del" + System.nanoTime() + "@t.example";
        Harness.signIn(app, email);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_delete_account).performClick();
        AlertDialog dialog = latestDialog();

        ((EditText) dialog.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText("wrong123");
        // The wrong password gives a failure toast, leaves the token stored and keeps the screen
        // open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String failed = app.getString(R.string.fail_delete_account);
        assertTrue(Harness.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNotNull(prefs.getString("token", null));
        assertFalse(setting.isFinishing());

        ((EditText) dialog.findViewById(R.id.txtPassword)).setText("secret123");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String deleted = app.getString(R.string.account_deleted);
        assertTrue(Harness.waitFor(() -> deleted.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(prefs.getString("token", null));
        assertTrue(setting.isFinishing());
        // Signing in with the old credentials fails once the account is gone from the server.
        assertFalse(Harness.rpc(null, "auth", email, "secret123").get("result").getAsBoolean());
    }

    /** The last app dialog shown (not a progress dialog), once its show listener has run. */
    static AlertDialog latestDialog() {
        // Idling first lets pending show calls and their listeners run, so the newest dialog is
        // both listed and ready.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog found = null;
        // Shown dialogs are scanned in order and the last AlertDialog wins. The method returns
        // null when none was shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    private static void fill(AlertDialog dialog, String old, String pw, String repeat) {
        ((EditText) dialog.findViewById(R.id.txtOriginalPassword)).setText(old);
        ((EditText) dialog.findViewById(R.id.txtNewPassword)).setText(pw);
        ((EditText) dialog.findViewById(R.id.txtRepeatPassword)).setText(repeat);
        // The positive button runs the dialog's field checks, and the outcome is read from the
        // latest toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The last call to the named function wins; null is returned if the server never received it.
     */
    static JsonObject last(String function) {
        JsonObject found = null;
        for (JsonObject o : Harness.server().received()) {
            if (o.has("function") && function.equals(o.get("function").getAsString())) {
                found = o;
            }
        }
        return found;
    }
}
