/*
 * Settings screen that stores the notification, vibration, private-message and link-preview
 * toggles in the default shared preferences, and routes taps on its other rows to dialogs, web
 * pages and server requests. onCreate loads each switch from its preference and then attaches
 * listeners that write every change back. It also registers with EventBus and a Facebook login
 * callback, and onDestroy undoes the EventBus registration. Password change, version check and
 * feedback each build an HttpRequestTask with a progress-showing lambda and a listener that first
 * hides progress and then opens a dialog or shows a toast. Account deletion picks a Facebook
 * re-login dialog or an email/password dialog, and the deletion calls get this activity as their
 * listener so the outcome lands in onSuccess or onFailure.
 */
package es.fenralio.schoolmates.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import es.fenralio.R;
import es.fenralio.gcm.GcmUtils;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.LocaleUtils;
import es.fenralio.schoolmates.SchoolmatesApi;
import es.fenralio.schoolmates.base.BaseActivity;
import es.fenralio.schoolmates.model2.Stub;
import es.fenralio.schoolmates.model2.Vacant;
import es.fenralio.schoolmates.guide.InnerUserGuideActivity;
import es.fenralio.schoolmates.main.listener.ActionListener;
import es.fenralio.schoolmates.main.listener.Lifecycle;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.main.setting.FacebookSettingActivity;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.utils.PasswordValidator;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Locale;

public class SettingActivity extends BaseActivity implements ActionListener {

    private final String logTag = getClass().getSimpleName();

    /**
     * Container tested in onBackPressed; while it is visible, Back clears it instead of leaving
     * the screen.
     */
    private ViewGroup overlayView;
    private SwitchCompat notificationCheckSwitch;
    /**
     * These four switches depend on notificationCheckSwitch and are only enabled while it is
     * checked; their own stored values are kept when they are disabled.
     */
    SwitchCompat notificationVibrateSwitch;
    private SwitchCompat linkPreviewSwitch;
    SwitchCompat pmEnableSwitch;
    SwitchCompat pmVibrateSwitch;

    /**
     * Created in onCreate before the login callback is registered, and fed by onActivityResult so
     * that Facebook login results reach that callback.
     */
    private CallbackManager callbackManager;

    /**
     * Process-wide copy of KEY_ENABLE_LINK_PREVIEW, true until something loads it. The switch
     * listener and refreshLinkPreviewSetting update it, so readers need not query preferences each
     * time.
     */
    public static boolean linkPreviewEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.logActivityName(this);

        setContentView(R.layout.activity_setting);
        // Paired with the unregister in onDestroy; the subscription is what lets onEvent(Vacant)
        // close this screen.
        EventBus.getDefault().register(this);

        ((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.setting));

        overlayView = (ViewGroup) findViewById(R.id.overlay);
        notificationCheckSwitch = (SwitchCompat) findViewById(R.id.cbNotificationCheck);
        notificationVibrateSwitch = (SwitchCompat) findViewById(R.id.cbNotificationVibrate);
        pmEnableSwitch = (SwitchCompat) findViewById(R.id.cbPMEnable);
        pmVibrateSwitch = (SwitchCompat) findViewById(R.id.cbPMVibrate);

        // The link-preview row is made visible in code, so its visibility in the layout has no
        // effect here.
        findViewById(R.id.itemLinkPreview).setVisibility(View.VISIBLE);
        linkPreviewSwitch = (SwitchCompat) findViewById(R.id.cbLinkPreview);

        // Users signed in through Facebook get no change-password entry because the row is hidden.
        if (AppUtils.isFacebookLoggedIn(this)) {
            findViewById(R.id.txtChangePassword).setVisibility(View.GONE);
        }

        // Every key defaults to true, so on first launch all five switches show as on.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
        boolean notif = prefs.getBoolean("KEY_NOTIFICATION_CHECK", true);
        notificationCheckSwitch.setChecked(notif);
        notificationVibrateSwitch.setChecked(prefs.getBoolean("KEY_NOTIFICATION_VIBRATE", true));
        linkPreviewSwitch.setChecked(prefs.getBoolean("KEY_ENABLE_LINK_PREVIEW", true));
        pmEnableSwitch.setChecked(prefs.getBoolean("KEY_PM_NOTIFICATION_ENABLE", true));
        pmVibrateSwitch.setChecked(prefs.getBoolean("KEY_PM_NOTIFICATION_VIBRATE", true));

        // Same enabling rule as the main switch's listener: with notifications off, for example,
        // all three dependent switches are greyed out at startup.
        notificationVibrateSwitch.setEnabled(notif);
        pmEnableSwitch.setEnabled(notif);
        pmVibrateSwitch.setEnabled(notif);

        // Listeners are attached only after setChecked has run above, so loading the stored values
        // does not write preferences back or trigger the GCM register/unregister steps.
        notificationCheckSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
            SharedPreferences.Editor editor = prefs1.edit();
            editor.putBoolean("KEY_NOTIFICATION_CHECK", isChecked);
            // commit writes synchronously, so the new value is stored before the GCM handling
            // below runs.
            editor.commit();

            // Turning notifications on sets GcmUtils' unregister-failed flag to true. Turning them
            // off saves an empty token and unregisters from push.
            if (isChecked) {
                GcmUtils.setUnregisterFailed(SettingActivity.this, true);
            } else {
                GcmUtils.saveToken(SettingActivity.this, "");
                startService(new Intent(SettingActivity.this, es.fenralio.gcm.UnRegistrationIntentService.class));
            }

            // Only the enabled state follows the main switch; the vibrate and private-message
            // preferences keep whatever value they last had.
            notificationVibrateSwitch.setEnabled(isChecked);
            pmEnableSwitch.setEnabled(isChecked);
            pmVibrateSwitch.setEnabled(isChecked);
        });
        notificationVibrateSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            SharedPreferences prefs12 = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
            SharedPreferences.Editor editor = prefs12.edit();
            editor.putBoolean("KEY_NOTIFICATION_VIBRATE", isChecked);
            editor.commit();

        });
        linkPreviewSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            SharedPreferences prefs13 = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
            SharedPreferences.Editor editor = prefs13.edit();
            editor.putBoolean("KEY_ENABLE_LINK_PREVIEW", isChecked);
            editor.commit();

            // The static flag is updated together with the preference so that other code sees the
            // change immediately.
            linkPreviewEnabled = isChecked;
        });
        pmEnableSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            SharedPreferences prefs14 = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
            SharedPreferences.Editor editor = prefs14.edit();
            editor.putBoolean("KEY_PM_NOTIFICATION_ENABLE", isChecked);
            editor.commit();
        });
        pmVibrateSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            SharedPreferences prefs15 = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
            SharedPreferences.Editor editor = prefs15.edit();
            editor.putBoolean("KEY_PM_NOTIFICATION_VIBRATE", isChecked);
            editor.commit();
        });

        // Must exist before registerCallback below and before any login result is forwarded in
        // onActivityResult.
        callbackManager = CallbackManager.Factory.create();

        // This Facebook login is started only from the delete-account dialog. A successful login
        // deletes the account with the new token, and this activity receives the result through
        // onFailure or onSuccess.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token from this new login, not any earlier one, supplies the token string
                // and user id that the deletion request sends.
                AccessToken token = loginResult.getAccessToken();
                SchoolmatesApi.deleteFacebookUser(SettingActivity.this, token.getToken(), token.getUserId(), SettingActivity.this, SettingActivity.this);
            }

            @Override
            public void onCancel() {
                // Cancelling or failing the login only shows a toast; no deletion request is sent
                // and the delete dialog stays open.
                AppUtils.showToast(SettingActivity.this, R.string.facebook_login_cancelled);
            }

            @Override
            public void onError(FacebookException e) {
                AppUtils.showToastText(SettingActivity.this, getString(R.string.facebook_login_error));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The first Back press closes a visible overlay; only a press with no overlay showing
        // leaves the activity.
        if (AppUtils.isGroupVisible(overlayView)) {
            AppUtils.hideAndClearViews(overlayView);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Click handler dispatched by view id; ids not listed fall through to default and are ignored.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnReturn: {
                finish();
                break;
            }
            case R.id.txtChangePassword: {
                LayoutInflater inflater = LayoutInflater.from(SettingActivity.this);
                // Inflated with a null parent because the AlertDialog hosts the view through
                // setView.
                View view = inflater.inflate(R.layout.layout_dialog_change_password_v2, null);

                final EditText oldPwdField = (EditText) view.findViewById(R.id.txtOriginalPassword);
                final EditText newPwdField = (EditText) view.findViewById(R.id.txtNewPassword);
                final EditText repeatedPwdField = (EditText) view.findViewById(R.id.txtRepeatPassword);

                // The positive button is created with a null listener and replaced in the show
                // listener. The default handler would dismiss the dialog on every click, even one
                // that fails validation.
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.change_password))
                        .setView(view)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.ok), null)
                        .create();
                dialog.setOnShowListener(dialogInterface -> {
                    DialogUtils.applyButtonColors(SettingActivity.this, dialog);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
                        String oldPassword = oldPwdField.getText().toString();
                        String newPassword = newPwdField.getText().toString();
                        String repeatedPassword = repeatedPwdField.getText().toString();

                        // Checks run in order and stop at the first failure. For example, with all
                        // three fields filled and a valid new password, a different repeated value
                        // shows password_not_matched and the dialog stays open.
                        if (oldPassword.isEmpty() || newPassword.isEmpty() || repeatedPassword.isEmpty()) {
                            AppUtils.showToast(SettingActivity.this, R.string.setting_warn_empty_field);
                        } else if (!PasswordValidator.isValidPassword(newPassword)) {
                            AppUtils.showToast(SettingActivity.this, R.string.error_invalid_password_format);
                        } else if (!newPassword.equals(repeatedPassword)) {
                            AppUtils.showToast(SettingActivity.this, R.string.password_not_matched);
                        } else {
                            HttpRequestTask task = new HttpRequestTask(SettingActivity.this, false, () ->
                                    showProgress(getString(R.string.change_password_progress_message) + "...", false));
                            task.listener = (r, obj) -> {
                                hideProgress();

                                // A null response or body means the request failed. A true result
                                // shows the success toast and dismisses the dialog. A false result
                                // is passed to handleErrorMessage, and a non-null return from it
                                // suppresses the generic failure toast.
                                if (r != null && obj != null) {
                                    boolean result = obj.optBoolean("result");
                                    if (result) {
                                        AppUtils.showToast(SettingActivity.this, R.string.setting_password_changed);
                                        dismissDialog();
                                        return;
                                    } else {
                                        String body = AppUtils.handleErrorMessage(this, obj);
                                        if (body != null) {
                                            return;
                                        }
                                    }
                                }

                                AppUtils.showToast(SettingActivity.this, R.string.setting_warn_unable_to_change_password);
                            };
                            // The server receives the old password as the first argument and the
                            // new one as the second.
                            task.execute(new RpcRequest("change_password")
                                    .addToArgs(oldPassword)
                                    .addToArgs(newPassword));
                        }
                    });
                });
                showDialog(dialog);

                break;
            }
            case R.id.setting_facebook: {
                Intent intent;
                intent = new Intent(SettingActivity.this, FacebookSettingActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.txtLanguage: {
                SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
                // An empty stored locale means no language was picked yet, so the device language
                // is used for preselection.
                String chosenLocale = sPref.getString("KEY_LOCALIZATION", "");
                if (chosenLocale.length() <= 0) {
                    chosenLocale = Locale.getDefault().getLanguage();
                }

                // Stays 0 when nothing matches, so the first entry in LocaleUtils.languageNames is
                // preselected.
                int pos = 0;
                for (int i = 0; i < LocaleUtils.locales.length; i++) {
                    Locale lo = LocaleUtils.locales[i];
                    // Only language codes are compared, ignoring case, so "ES" matches a locale
                    // whose language is "es" whatever its country.
                    if (lo.getLanguage().equalsIgnoreCase(chosenLocale)) {
                        pos = i;
                        break;
                    }
                }

                AlertDialog dialog = DialogUtils.createChoiceDialog(this, getString(R.string.setting_language),
                        LocaleUtils.languageNames, pos, index -> {
                    LocaleUtils.setLocale(SettingActivity.this, LocaleUtils.locales[index]);
                    // Posts a Stub event for other subscribers; this activity handles only Vacant
                    // events.
                    EventBus.getDefault().post(new Stub());
                    // Restart the screen so the new locale is applied
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                });
                dialog.show();
                break;
            }
            case R.id.setting_version: {

                HttpRequestTask task = new HttpRequestTask(this, () ->
                        showProgress(getString(R.string.version_check_progress_message) + "...", false));
                task.listener = (response, result) -> {

                    hideProgress();

                    // Any missing piece, such as a null response, a false result, no body object
                    // or an empty version string, falls through to the connection_problem toast.
                    if (response != null && result != null) {
                        boolean success = result.optBoolean("result");
                        if (success) {
                            JSONObject data = result.optJSONObject("body");
                            if (data != null) {
                                String version = data.optString("version");
                                if ((version != null && !version.isEmpty())) {
                                    String currentVersion = AppUtils.getAppVersionName(SettingActivity.this);
                                    // Plain string equality: a server version "1.2" against an
                                    // installed "1.2.0" counts as not newest and offers the update
                                    // button.
                                    boolean isNewest = currentVersion.equals(version);
                                    LayoutInflater inflater = LayoutInflater.from(SettingActivity.this);
                                    View view = inflater.inflate(R.layout.layout_dialog_version_check_v2, null);

                                    TextView txtCurrentVersion = (TextView) view.findViewById(R.id.txtCurrentVersion);
                                    txtCurrentVersion.setText(getString(R.string.version_check_current_version) + ": " + currentVersion);

                                    TextView txtLatestVersion = (TextView) view.findViewById(R.id.txtLatestVersion);
                                    txtLatestVersion.setText(getString(R.string.version_check_latest_version) + ": " + version);

                                    TextView txtUpToDate = (TextView) view.findViewById(R.id.txtUpToDate);

                                    // Up to date shows the current version plus the up-to-date
                                    // note; otherwise both versions are shown and the note is
                                    // hidden.
                                    if (isNewest) {
                                        txtCurrentVersion.setVisibility(View.VISIBLE);
                                        txtLatestVersion.setVisibility(View.GONE);
                                        txtUpToDate.setVisibility(View.VISIBLE);
                                    } else {
                                        txtCurrentVersion.setVisibility(View.VISIBLE);
                                        txtLatestVersion.setVisibility(View.VISIBLE);
                                        txtUpToDate.setVisibility(View.GONE);
                                    }

                                    // The reply can arrive after the activity has begun finishing;
                                    // then no dialog is built, and the return below still
                                    // suppresses the error toast.
                                    if (!isFinishing()) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                                .setTitle(getString(R.string.version_check_dialog_title))
                                                .setView(view)
                                                .setNegativeButton(getString(R.string.close), null);
                                        // The update button, which opens the store page, is added
                                        // only when the versions differ.
                                        if (!isNewest) {
                                            builder.setPositiveButton(getString(R.string.update), (dialog, which) -> AppUtils.openMarketPage(this));
                                        }
                                        showDialog(builder.create());
                                    }
                                    return;
                                }
                            }
                        }
                    }
                    AppUtils.showToast(this, R.string.connection_problem);
                };
                task.execute(new RpcRequest("get_android_app_info"));

                break;
            }
            case R.id.setting_feedback: {

                HttpRequestTask task = new HttpRequestTask(this, false, () ->
                        showProgress(getString(R.string.feedback_progress_message) + "...", false));
                task.listener = (response, result) -> {

                    hideProgress();

                    if (response != null && result != null) {
                        boolean success = result.optBoolean("result");
                        if (success) {
                            JSONObject data = result.optJSONObject("body");
                            if (data != null) {
                                // The feedback form opens only when the fetched user has a
                                // non-empty name and email; a successful reply lacking either
                                // still ends in the connection_failed toast.
                                UserInfo user = UserInfo.fromJson(data);
                                if (user != null && user.name != null && !user.name.isEmpty()
                                        && user.email != null && !user.email.isEmpty()) {
                                    LayoutInflater inflater = LayoutInflater.from(SettingActivity.this);
                                    View view = inflater.inflate(R.layout.layout_dialog_feedback_v2, null);

                                    final EditText nameField = (EditText) view.findViewById(R.id.txtName);
                                    // Name and email are prefilled but still editable; the values
                                    // sent are read from the fields when OK is tapped.
                                    nameField.setText(user.name);
                                    final EditText emailField = (EditText) view.findViewById(R.id.txtEmail);
                                    emailField.setText(user.email);
                                    final EditText feedbackField = (EditText) view.findViewById(R.id.txtFeedBack);

                                    AlertDialog feedbackDialog = new AlertDialog.Builder(this)
                                            .setTitle(getString(R.string.feedback_title))
                                            .setView(view)
                                            .setNegativeButton(getString(R.string.cancel), null)
                                            .setPositiveButton(getString(R.string.ok), null)
                                            .create();
                                    feedbackDialog.setOnShowListener(dialogInterface -> {
                                        DialogUtils.applyButtonColors(SettingActivity.this, feedbackDialog);

                                        // Same override as the password dialog, so a failed check
                                        // leaves the form open. Fields are checked in the order
                                        // name, email, then feedback text.
                                        feedbackDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v1 -> {
                                            String name = nameField.getText().toString();
                                            String email = emailField.getText().toString();
                                            String content = feedbackField.getText().toString();

                                            if (name.isEmpty()) {
                                                AppUtils.showToast(SettingActivity.this, R.string.feedback_warn_empty_name);
                                            } else if (email.isEmpty()) {
                                                AppUtils.showToast(SettingActivity.this, R.string.feedback_warn_empty_email);
                                            } else if (content.isEmpty()) {
                                                AppUtils.showToast(SettingActivity.this, R.string.feedback_warn_empty_feedback);
                                            } else {
                                                // Feedback is sent only when checkNetwork returns
                                                // true. This activity is passed as the last argument
                                                // of sendFeedback.
                                                if (AppUtils.checkNetwork(SettingActivity.this)) {
                                                    AppUtils.sendFeedback(SettingActivity.this, name, email, content, false, SettingActivity.this);
                                                }
                                            }
                                        });
                                    });
                                    showDialog(feedbackDialog);
                                    return;
                                }
                            }
                        }
                    }
                    AppUtils.showToast(this, R.string.connection_failed);
                };
                task.execute(new RpcRequest("get_user_info"));

                break;
            }
            case R.id.setting_open_source: {
                Intent intent = new Intent(this, WebActivity.class);
                // The three web-page rows open WebActivity and differ only in the KEY_WEB_PAGE
                // integer extra.
                intent.putExtra("KEY_WEB_PAGE", 1);
                startActivity(intent);
                break;
            }
            case R.id.setting_delete_account: {

                // Without a network nothing happens here, since both deletion paths need the
                // server.
                if (!AppUtils.checkNetwork(this)) {
                    break;
                }
                // A locally stored Facebook key settles the choice without a request: signed in
                // with Facebook gives the Facebook dialog, otherwise the password dialog.
                if (AppUtils.hasFacebookLoginKey(this)) {
                    if (AppUtils.isFacebookLoggedIn(this)) {
                        showFacebookDeleteDialog();
                    } else {
                        showPasswordDeleteDialog();
                    }
                } else {
                    // Ask the server whether the account is bound to Facebook
                    SchoolmatesApi.fetchFacebookUser(this, new Lifecycle() {
                        // start, stop and reset map to three outcomes: open the Facebook dialog,
                        // open the password dialog, or warn that the binding could not be checked.
                        @Override
                        public void start() {
                            showFacebookDeleteDialog();
                        }

                        @Override
                        public void stop() {
                            showPasswordDeleteDialog();
                        }

                        @Override
                        public void reset() {
                            AppUtils.showToast(SettingActivity.this, R.string.warn_cannot_check_facebook_bound);
                        }
                    }, this);
                }

                break;
            }
            case R.id.setting_statement_of_right: {
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("KEY_WEB_PAGE", 0);
                startActivity(intent);
                break;
            }
            case R.id.setting_data_policy: {
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("KEY_WEB_PAGE", 2);
                startActivity(intent);
                break;
            }
            case R.id.setting_invite: {
                // Three plain list items; ShareDialogListener receives the index of the tapped
                // item, and the third item is the cancel label.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setItems(new CharSequence[]{getString(R.string.share_to_facebook),
                                getString(R.string.share_to_other_platform), getString(R.string.cancel)},
                                new ShareDialogListener(this))
                        .create();
                showDialog(dialog);
                break;
            }
            case R.id.setting_guide: {
                Intent intent = new Intent(this, InnerUserGuideActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btnLogout: {
                // Logout runs only after confirmation, and the screen finishes right after.
                AlertDialog dialog = DialogUtils.createConfirmDialog(this, true,
                        getString(R.string.logout_dialog_message),
                        (d, which) -> {
                            AppUtils.logout(SettingActivity.this, false);
                            finish();
                        });
                dialog.show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Deletion dialog for Facebook-bound accounts. It has no OK button; its Facebook button starts
     * a new login, whose result travels through onActivityResult and callbackManager to the
     * callback registered in onCreate. The dialog is not dismissed here; onSuccess dismisses it
     * after the account is deleted.
     */
    private void showFacebookDeleteDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.layout_dialog_delete_dialog_fb, null);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.setting_delete_account))
                .setView(view)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        view.findViewById(R.id.btnFacebook).setOnClickListener(v -> {
            // Logging out first means the following login produces a new access token instead of
            // reusing the current session.
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions(this,
                    Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
        });

        showDialog(dialog);
    }

    /**
     * Deletion dialog for password accounts. It asks for email and password and sends them to
     * SchoolmatesApi.deleteUser, with this activity as the listener that receives the outcome.
     */
    private void showPasswordDeleteDialog() {
        LayoutInflater inflater = LayoutInflater.from(SettingActivity.this);
        View view = inflater.inflate(R.layout.layout_dialog_delete_dialog_normal, null);

        final EditText emailField = (EditText) view.findViewById(R.id.txtEmail);
        final EditText passwordField = (EditText) view.findViewById(R.id.txtPassword);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.setting_delete_account))
                .setView(view)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), null)
                .create();
        dialog.setOnShowListener(dialogInterface -> {
            DialogUtils.applyButtonColors(SettingActivity.this, dialog);

            // OK is overridden after show so that empty fields leave the dialog open.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();

                // Both fields must be non-empty, and the network is checked again because it may
                // have dropped since the dialog opened.
                if (email.isEmpty() || password.isEmpty()) {
                    AppUtils.showToast(SettingActivity.this, R.string.setting_warn_empty_field);
                } else {
                    if (AppUtils.checkNetwork(SettingActivity.this)) {
                        SchoolmatesApi.deleteUser(SettingActivity.this, email, password, SettingActivity.this, SettingActivity.this);
                    }
                }
            });
        });
        showDialog(dialog);
    }

    /**
     * EventBus handler: any Vacant event posted while this activity is registered closes it.
     */
    public void onEvent(Vacant event) {
        finish();
    }

    /**
     * Success callback from the deletion requests, which leads to teardown. The open dialog is
     * dismissed, the keyboard hidden and the user logged out, then the deleted-account message is
     * shown.
     */
    @Override
    public void onSuccess() {
        dismissDialog();
        AppUtils.hideKeyboard(this);
        AppUtils.logout(this, false);
        AppUtils.showToast(this, R.string.account_deleted);
    }

    /**
     * Failure callback from the deletion requests; it only reports failure and leaves the user
     * logged in.
     */
    @Override
    public void onFailure() {
        AppUtils.showToast(this, R.string.fail_delete_account);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here matches the register in onCreate, so a destroyed activity no longer
        // receives Vacant events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook login result never reaches the callback, and
        // Facebook deletion would silently stop.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads the static flag from preferences for code outside this screen; a null context leaves
     * the current value unchanged, and a missing key gives true.
     */
    public static void refreshLinkPreviewSetting(Context ctx) {
        if (ctx != null) {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            linkPreviewEnabled = sPref.getBoolean("KEY_ENABLE_LINK_PREVIEW", true);
        }
    }
}
