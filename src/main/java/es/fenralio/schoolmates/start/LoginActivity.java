/*
 * Signs a user in with email and password or with Facebook, then either opens MainActivity or
 * walks a first-time user through onboarding fragments. Both sign-in paths end in loadUserInfo,
 * which fetches the user with the token it was given; the first_login flag then decides between
 * saving credentials and launching main, or entering onboarding. The int state field (INITIAL,
 * SUBSCREEN, PLAYLIST) records which onboarding screen is showing and steers back handling. token,
 * email, uid and fbLogin are held on the activity during sign-in and written to default shared
 * preferences only at the last step, in loadUserInfo or completeFirstLogin.
 */
package es.fenralio.schoolmates.start;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;

import de.greenrobot.event.EventBus;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.MyApplication;
import es.fenralio.schoolmates.base.PermissionActivity;
import es.fenralio.schoolmates.main.MainActivity;
import es.fenralio.schoolmates.main.profile.SchoolResume;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.model2.TextHolder;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.playlist.PlaylistDetailFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;

public class LoginActivity extends PermissionActivity implements AddFriendListener, FollowSchoolListener {
    /**
     * Receives Facebook login results; it only fires if onActivityResult forwards results to it,
     * as it does below.
     */
    private CallbackManager callbackManager;
    private final String TAG = getClass().getSimpleName();
    /**
     * Blocks a second auth request while one is in flight; it is set in the task's onStart and
     * cleared at the end of its response handler.
     */
    boolean busy = false;
    /**
     * Kept in a field so onPause can cancel an email/password auth request that is still running.
     */
    private HttpRequestTask loginTask = null;
    /**
     * Filled by loadUserInfo and read later by completeFirstLogin and the returning-user path;
     * email is "" for Facebook sign-ins.
     */
    String email, token;
    /**
     * Taken from the server's user info and saved through AppUtils.saveUid only once login is
     * complete.
     */
    Long uid;
    boolean fbLogin;
    /**
     * Starts at INITIAL; a recreated activity gets INITIAL again, which is why onCreate clears the
     * back stack on restore.
     */
    int state = LoginState.INITIAL;

    /**
     * Checks if the user has granted the following permissions:
     * public_profile, email, user_birthday
     */
    private static boolean areBasicPermissionsGranted() {
        // With no current access token the answer is false. Otherwise it is true unless a declined
        // permission matches one of the three names, ignoring case. For example, a declined set of
        // {"user_friends"} gives true and {"EMAIL"} gives false. user_friends is requested at
        // login but not checked here.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if(token != null) {
            Set<String> declinedPermissions = token.getDeclinedPermissions();
            for(String permission : declinedPermissions) {
                if(permission.equalsIgnoreCase("public_profile") ||
                        permission.equalsIgnoreCase("email") ||
                        permission.equalsIgnoreCase("user_birthday")) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The arguments are stored in fields before the request because the response handler and
     * completeFirstLogin read the fields, not these parameters.
     */
    final void loadUserInfo(String token, String email, boolean fbLogin) {
        this.token = token;
        this.email = email;
        this.fbLogin = fbLogin;
        // The token passed to the task is what identifies the user for get_user_info, which
        // carries no arguments.
        final HttpRequestTask task = new HttpRequestTask(this, new RequestStartListener() {
            @Override
            public void onStart() {
                showProgress(getString(R.string.logging_in) + "...", false);
            }
        }, token);
        task.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject json) {
                hideProgress();
                boolean ok = false;
                // Success needs a response, a JSON body and result true; each other path leaves ok
                // false and ends in the single failure toast.
                if(response != null && json != null && json.optBoolean("result")) {
                    JSONObject body = json.optJSONObject("body");
                    if(body != null) {
                        UserInfo user = UserInfo.fromJson(body);
                        if(user != null) {
                            uid = user.uid;
                            ok = true;
                            // A missing first_login counts as 1, so a user whose flag is absent is
                            // sent into onboarding rather than straight to main.
                            int firstLogin = 1;
                            if(user.first_login != null)
                                firstLogin = user.first_login;
                            if(firstLogin == 1) { // check if first login
                                // SUBSCREEN makes the back button ask whether to skip
                                // customization instead of leaving.
                                state = LoginState.SUBSCREEN;

                                ArrayList<Integer> list = new ArrayList<>();
                                boolean hasUniversity = false;
                                // Gathers the districts of non-university schools and only flags
                                // level 3 schools, which add no district. A null school_resumes
                                // list is treated as empty. For example, resumes at level 1 with
                                // district 5, level 3 with district 9 and level 2 with a null
                                // district give districts [5] and hasUniversity true.
                                for (SchoolResume schoolResume : user.school_resumes != null ? user.school_resumes : new ArrayList<SchoolResume>()) {
                                    if(schoolResume.school != null) {
                                        if(schoolResume.school.level == 3) {
                                            hasUniversity = true;
                                        }
                                        else {
                                            if(schoolResume.school.district != null)
                                                list.add(schoolResume.school.district);
                                        }
                                    }
                                }

                                // Unboxes the collected districts into the int[] that
                                // SelectPlaylistFragment.newInstance takes.
                                int[] districts = new int[list.size()];
                                for (int i = 0; i < districts.length; i++)
                                    districts[i] = list.get(i);

                                SelectPlaylistFragment fragment = SelectPlaylistFragment.newInstance(LoginActivity.this.token, fbLogin, districts, hasUniversity);
                                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.add(R.id.fragment_container, fragment, fragment.getClass().getName());
                                fragmentTransaction.addToBackStack(null);
                                // The response can arrive after the activity's state has been
                                // saved, where a plain commit would throw; commitAllowingStateLoss
                                // avoids that.
                                fragmentTransaction.commitAllowingStateLoss();

                                AppUtils.hideKeyboard(LoginActivity.this);
                            }
                            else {
                                // Returning user: uid and credentials are stored before
                                // MainActivity starts, and commit() writes synchronously, so the
                                // values are already in preferences when main reads them.
                                AppUtils.saveUid(LoginActivity.this, LoginActivity.this.uid);
                                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit()
                                        .putString("token", LoginActivity.this.token)
                                        .putString("email", LoginActivity.this.email)
                                        .putBoolean("fb_login", LoginActivity.this.fbLogin)
                                        .commit();
                                // The feed database is opened before clearFeeds so the new session
                                // starts without the previous session's cached feed;
                                // completeFirstLogin repeats this sequence.
                                FeedMessageCache.initDatabase(LoginActivity.this);
                                FeedMessageCache.clearFeeds();
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                }
                if(!ok)
                    AppUtils.showToastText(LoginActivity.this, getString(R.string.error_login_failed));
            }
        };
        RpcRequest request = new RpcRequest("get_user_info");
        task.execute(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers for EventBus events (see onEvent) and is unregistered in onDestroy; loggingOut
        // is reset because reaching this screen ends any logout.
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        setContentView(R.layout.activity_login);
        FeedMessageCache.initDatabase(this);
        EventBus.getDefault().register(this);
        AppUtils.loggingOut = false;
        // popBackStack is asynchronous, so the entry count stays the same during the loop and one
        // pop is queued for each restored entry; this leaves no onboarding fragment showing while
        // state is INITIAL again.
        if(savedInstanceState != null) {
            // pop all the fragments in back stack
            FragmentManager manager = getSupportFragmentManager();
            for(int i=0; i<manager.getBackStackEntryCount(); i++)
                manager.popBackStack();
            FeedMessageCache.initDatabase(LoginActivity.this);
        }

        // Facebook
        callbackManager = CallbackManager.Factory.create();
        // Results arrive here only through callbackManager.onActivityResult, called from this
        // activity's onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String userId;
                final AccessToken accessToken = loginResult.getAccessToken();
                userId = accessToken.getUserId();
                // Uses the overload with a byte third argument instead of a session token, because
                // no app token exists until facebook_auth answers.
                final HttpRequestTask task = new HttpRequestTask(LoginActivity.this, new RequestStartListener() {
                    @Override
                    public void onStart() {
                        showProgress(getString(R.string.facebook_login_message) + "...", false);
                    }
                }, (byte) 0);
                task.listener = new ResponseListener() {
                    @Override
                    public void onResponse(HttpResponse response, JSONObject json) {
                        hideProgress();
                        boolean ok = false;
                        if(response != null && json != null) {
                            // Only statuses 200 and 406 are handled; any other status leaves ok
                            // false and shows connection_problem.
                            switch (response.statusCode) {
                                case 200:
                                    ok = true;
                                    if(json.optBoolean("result")) {
                                        JSONObject body = json.optJSONObject("body");
                                        if(body != null) {
                                            String token = body.optString("token");
                                            // optString returns "" for a missing token, so an
                                            // absent token and an empty one both show
                                            // error_null_token.
                                            if(!token.isEmpty()) {
                                                // A Facebook sign-in continues with an empty email
                                                // and fbLogin true, and the returned app token goes
                                                // to loadUserInfo.
                                                loadUserInfo(token, "", true);
                                            }
                                            else
                                                AppUtils.showToast(LoginActivity.this, R.string.error_null_token);
                                        }
                                        else {
                                            AppUtils.showToast(LoginActivity.this, R.string.error_user_not_exists);
                                        }
                                    }
                                    break;
                                case 406:
                                    // A 406 is handled only when result is false and a message
                                    // object with a code is present; a code other than 1001 or
                                    // 1012 leaves ok false and shows connection_problem.
                                    if(!json.optBoolean("result")) {
                                        JSONObject message = json.optJSONObject("message");
                                        if(message != null) {
                                            int code = message.optInt("code");
                                            switch (code) {
                                                // Code 1001 leads to registration in
                                                // RegisterActivity, pre-filled from the Facebook
                                                // profile.
                                                case 1001:
                                                    ok = true;
                                                    // check for permissions; if not ok, logout again
                                                    if(!areBasicPermissionsGranted()) {
                                                        AccessToken token = AccessToken.getCurrentAccessToken();
                                                        if (token != null) {
                                                            GraphRequest request = GraphRequest.newGraphPathRequest(
                                                                    token,
                                                                    "/me/permissions",
                                                                    new GraphRequest.Callback() {
                                                                        @Override
                                                                        public void onCompleted(GraphResponse response) {
                                                                            JSONObject data = response.getJSONObject();
                                                                            if (data != null && data.has("success") && data.optBoolean("success")) {
                                                                                LoginManager.getInstance().logOut();
                                                                            }
                                                                        }
                                                                    });
                                                            request.setHttpMethod(HttpMethod.DELETE);
                                                            request.executeAsync();
                                                        }
                                                        AppUtils.showToast(LoginActivity.this, R.string.warn_fb_permission);
                                                        break;
                                                    }
                                                    // Requests the profile fields listed at 262 and
                                                    // sends them to RegisterActivity with the Facebook
                                                    // token and user id; optString puts "" in for any
                                                    // field Facebook leaves out. This activity is not
                                                    // finished, so it stays below RegisterActivity.
                                                    GraphRequest request = GraphRequest.newMeRequest(
                                                            accessToken,
                                                            new GraphRequest.GraphJSONObjectCallback() {
                                                                @Override
                                                                public void onCompleted(JSONObject user, GraphResponse response) {
                                                                    if (user != null) {
                                                                        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                                                                        intent.putExtra("KEY_FB", true);
                                                                        intent.putExtra("KEY_FB_TOKEN", accessToken.getToken());
                                                                        intent.putExtra("KEY_FB_UID", accessToken.getUserId());
                                                                        intent.putExtra("KEY_EMAIL", user.optString("email"));
                                                                        intent.putExtra("KEY_NAME", user.optString("name"));
                                                                        intent.putExtra("KEY_GENDER", user.optString("gender"));
                                                                        intent.putExtra("KEY_BIRTHDAY", user.optString("birthday"));
                                                                        startActivity(intent);
                                                                    } else
                                                                        AppUtils.showToast(LoginActivity.this, R.string.facebook_error);
                                                                }
                                                            });
                                                    Bundle parameters = new Bundle();
                                                    parameters.putString("fields", "id,name,email,gender,birthday");
                                                    request.setParameters(parameters);
                                                    request.executeAsync();
                                                    break;
                                                case 1012: // invalid_user
                                                    ok = true;
                                                    AppUtils.showToast(LoginActivity.this, R.string.facebook_invalid_user);
                                                    break;
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        if(!ok)
                            AppUtils.showToast(LoginActivity.this, R.string.connection_problem);
                    }
                };
                // facebook_auth takes the Facebook access token first and the Facebook user id
                // second.
                RpcRequest request = new RpcRequest("facebook_auth")
                        .addToArgs(accessToken.getToken())
                        .addToArgs(userId);
                task.start(request);

                // Event Tracking
                MyApplication.sendAnalyticsHit(new HitBuilders.EventBuilder()
                        .setCategory("Facebook")
                        .setAction("FacebookLogin")
                        .setLabel("FacebookLoginSuccess")
                        .build());
            }

            @Override
            public void onCancel() {
                // Without a network connection it returns before showing the cancel toast or
                // sending the analytics hit; onError does the same.
                if(!AppUtils.checkNetwork(LoginActivity.this))
                    return;
                AppUtils.showToast(LoginActivity.this, R.string.facebook_login_cancelled);

                // Event Tracking
                MyApplication.sendAnalyticsHit(new HitBuilders.EventBuilder()
                        .setCategory("Facebook")
                        .setAction("FacebookLogin")
                        .setLabel("FacebookLoginCancel")
                        .build());
            }

            @Override
            public void onError(FacebookException error) {
                if(!AppUtils.checkNetwork(LoginActivity.this))
                    return;
                AppUtils.showToastText(LoginActivity.this, "Facebook Login Error");

                // Event Tracking
                MyApplication.sendAnalyticsHit(new HitBuilders.EventBuilder()
                        .setCategory("Facebook")
                        .setAction("FacebookLogin")
                        .setLabel("FacebookLoginError")
                        .build());
            }
        });
    }

    /**
     * In INITIAL, back behaves normally. In PLAYLIST it pops the playlist detail and returns to
     * SUBSCREEN. In SUBSCREEN it never pops; it offers to skip customization, and confirming calls
     * completeFirstLogin.
     */
    @Override
    public void onBackPressed() {
        AppUtils.hideKeyboard(this);
        if(state == LoginState.INITIAL)
            super.onBackPressed();
        else if(state == LoginState.PLAYLIST) {
            state = LoginState.SUBSCREEN;
            super.onBackPressed();
        }
        else if(state == LoginState.SUBSCREEN) {
            String message = getString(R.string.skip_customization);
            DialogUtils.createConfirmDialog(this, false, message + "?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    completeFirstLogin();
                }
            }).show();
        }
    }

    public void onClick(View view) {
        FragmentTransaction fragmentTransaction;
        final LoginFragment fragment;
        switch (view.getId()) {
            case R.id.btnFacebook:
                // Logs out first so a new login is requested with the four permissions listed,
                // rather than reusing an existing Facebook session.
                LoginManager.getInstance().logOut();
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
                break;
            case R.id.btnRegister:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.btnLoginPage:
                // Pushes LoginFragment onto the back stack so btnReturn or back can remove it.
                fragment = new LoginFragment();
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.fragment_container, fragment, fragment.getClass().getName());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.txtForgetPassword:
                startActivity(new Intent(this, ForgetPasswordActivity.class));
                break;
            case R.id.btnReturn:
                // In PLAYLIST the button goes through onBackPressed so state returns to SUBSCREEN;
                // in any other state it only pops the top fragment and leaves state unchanged.
                if(state == LoginState.PLAYLIST)
                    onBackPressed();
                else if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    AppUtils.hideKeyboard(this);
                    getSupportFragmentManager().popBackStack();
                }
                break;
            case R.id.btnDone:
                if(!busy) {
                    // The email and password fields are found through the activity's view tree;
                    // the typed email is also what loadUserInfo later saves.
                    final EditText text = (EditText)findViewById(R.id.txtEmail);
                    final EditText password = (EditText)findViewById(R.id.txtPassword);
                    loginTask = new HttpRequestTask(this, new RequestStartListener() {
                        @Override
                        public void onStart() {
                            busy = true;
                            showProgress(getString(R.string.connecting) + "...", false);
                        }
                    });
                    loginTask.listener = new ResponseListener() {
                        @Override
                        public void onResponse(HttpResponse response, JSONObject json) {
                            hideProgress();
                            boolean ok = false;
                            if(response != null && json != null) {
                                if (json.optBoolean("result")) {
                                    String token = json.optJSONObject("body").optString("token");
                                    loadUserInfo(token, text.getText().toString(), false);
                                } else
                                    AppUtils.handleErrorMessage(LoginActivity.this, json);
                                ok = true;
                            }
                            if(!ok)
                                AppUtils.showToast(LoginActivity.this, R.string.connection_problem);
                            // Reset after every response, whatever the outcome, so the button
                            // works again.
                            busy = false;
                        }
                    };
                    // auth takes the email first and the password second.
                    RpcRequest request = new RpcRequest("auth")
                            .addToArgs(text.getText().toString())
                            .addToArgs(password.getText().toString());
                    loginTask.execute(request);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this call the Facebook LoginManager callback registered in onCreate would never
        // receive its result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the email/password auth task is cancelled here; the get_user_info and
        // update_first_login tasks are not tracked.
        if(loginTask != null)
            loginTask.cancel(true);
        // Paired with activateApp in onResume so Facebook app events track the time this screen is
        // in the foreground.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.hideKeyboard(this);
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A TextHolder posted on EventBus carries a token, which is treated as a Facebook sign-in with
     * an empty email.
     */
    @SuppressWarnings("unused")
    public void onEvent(TextHolder holder) {
        loadUserInfo(holder.token, "", true);
    }

    @Override
    public final void onPlaylistSelected(int playlistId) {
        // The guard keeps repeated selections from stacking several detail fragments; back leaves
        // PLAYLIST and clears the guard again.
        if(state != LoginState.PLAYLIST) {
            state = LoginState.PLAYLIST;
            PlaylistDetailFragment fragment = PlaylistDetailFragment.newInstance(playlistId);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, fragment, fragment.getClass().getName());
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    @Override
    public final void onFollowResult(boolean isFacebook) {
        // true pushes the Facebook friend step and keeps SUBSCREEN so back still offers to skip;
        // false ends onboarding at once.
        if(isFacebook) {
            state = LoginState.SUBSCREEN;
            AddFacebookFriendFragment fragment = AddFacebookFriendFragment.newInstance(token);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, fragment, fragment.getClass().getName());
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
        else
            completeFirstLogin();
    }

    @Override
    public final void onFriendsAdded() {
        completeFirstLogin();
    }

    /**
     * Clears the server's first-login flag with update_first_login(false), then saves and
     * navigates like the returning-user path. It relies on token, uid, email and fbLogin already
     * set by loadUserInfo. On failure the user stays on the current screen with a toast.
     */
    public final void completeFirstLogin() {
        HttpRequestTask task = new HttpRequestTask(LoginActivity.this, new RequestStartListener() {
            @Override
            public void onStart() {
                showProgress(getString(R.string.processing) + "...", false);
            }
        }, token);
        task.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject json) {
                hideProgress();
                boolean ok = false;
                if(response != null && json != null) {
                    if(json.optBoolean("result")) {
                        ok = true;
                        AppUtils.saveUid(LoginActivity.this, LoginActivity.this.uid);
                        PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit()
                                .putString("token", LoginActivity.this.token)
                                .putString("email", LoginActivity.this.email)
                                .putBoolean("fb_login", LoginActivity.this.fbLogin)
                                .commit();
                        FeedMessageCache.initDatabase(LoginActivity.this);
                        FeedMessageCache.clearFeeds();
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
                if(!ok)
                    AppUtils.showToast(LoginActivity.this, R.string.connection_problem);
            }
        };
        RpcRequest request = new RpcRequest("update_first_login")
                .addToArgs(false);
        task.execute(request);
    }

    /**
     * Int constants used in place of an enum; the private constructor stops instantiation.
     */
    static final class LoginState {
        public static final int SUBSCREEN = 1;
        public static final int PLAYLIST = 2;
        public static final int INITIAL = 3;

        private LoginState () {}

        private static final int[] stateValues = {SUBSCREEN, PLAYLIST, INITIAL};
    }
}
