/*
 * Drives a settings screen that links the user's account on the app's server to a Facebook
 * account, and then opens a friend finder. On creation it asks the server with get_facebook_user
 * whether a link exists. Every later server or SDK answer ends in setBindState, which sets the
 * associate button's text and clickability from one of six states. A click on the button either
 * rechecks or starts a Facebook login. The login callback registered in onCreate then checks
 * permissions, fetches the profile and sends facebook_associate. The callbacks share fbUserId,
 * fbAccessToken and bindState, and onActivityResult must forward results for that callback to run
 * at all.
 */
package es.fenralio.schoolmates.main.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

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

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookSettingActivity extends Activity {
    /**
     * Integer codes for the associate button's states, kept in bindState. onClick compares against
     * the raw numbers 2, 3 and 5, so renumbering these constants also requires editing that
     * switch.
     */
    static final class BindState {
        public static final int BIND_FAILED = 5;
        public static final int BINDING = 4;
        public static final int BOUND = 6;
        public static final int CHECKING = 1;
        public static final int CHECK_FAILED = 2;
        public static final int UNBOUND = 3;

        protected BindState() {
        }
    }

    private CallbackManager callbackManager;
    private TextView associateButton;
    /**
     * Facebook user id of the bound account, filled from the server check or after a successful
     * bind. Null means no account is bound, and the login callbacks use that to choose between
     * binding and finding friends.
     */
    String fbUserId;
    /**
     * Token the server last stored or accepted for the bound account. findFriends compares it with
     * the SDK's current token to decide whether a facebook_auth refresh is needed.
     */
    String fbAccessToken;
    private View findFriendItem;
    /**
     * Current BindState code. It is written only through setBindState, apart from the constructor.
     */
    private int bindState;

    private final String tag;

    public FacebookSettingActivity() {
        super();
        this.tag = this.getClass().getSimpleName();
        // Starts as CHECKING. The button only reflects this once onCreate calls
        // checkBindState.
        this.bindState = BindState.CHECKING;
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        this.setContentView(R.layout.activity_facebook_setting);
        // A recreated instance closes itself instead of restoring, since none of the fields or the
        // bind state are saved across recreation.
        if (savedInstanceState != null) {
            this.finish();
        } else {
            this.associateButton = (TextView) this.findViewById(R.id.btnAssociate);
            this.findFriendItem = this.findViewById(R.id.itemFindFriend);
            ((TextView) this.findViewById(R.id.txtTitle)).setText("Facebook");
            this.callbackManager = CallbackManager.Factory.create();
            // This single callback receives the result of every login started from this screen.
            // Whether a login means bind or find friends is decided inside it from fbUserId.
            LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
                public final void onSuccess(final LoginResult loginResult) {
                    AccessToken accessToken = loginResult.getAccessToken();
                    if (accessToken != null) {
                        new StringBuilder("Token: ").append(accessToken.getToken());
                        new StringBuilder("UserId: ").append(accessToken.getUserId());
                        // With no bound account, this login is treated as a bind attempt;
                        // otherwise the else branch goes straight back into findFriends with the
                        // fresh token.
                        if (FacebookSettingActivity.this.fbUserId == null) {
                            AccessToken current = AccessToken.getCurrentAccessToken();
                            boolean valid;
                            // Binding needs the profile and email permissions to have been granted
                            if (current != null) {
                                valid = true;
                                for (String declined : current.getDeclinedPermissions()) {
                                    if (declined.equalsIgnoreCase("public_profile") || declined.equalsIgnoreCase("email")) {
                                        AppUtils.showToast(FacebookSettingActivity.this, R.string.warn_fb_permission_email);
                                        valid = false;
                                        break;
                                    }
                                }
                            } else {
                                valid = false;
                            }
                            if (!valid) {
                                FacebookSettingActivity.this.revokePermissions();
                                FacebookSettingActivity.this.setBindState(BindState.BIND_FAILED);
                                return;
                            }
                            Bundle parameters = new Bundle();
                            // Profile fields needed for facebook_associate; email and gender are
                            // read with optString, so a missing field arrives as an empty string.
                            parameters.putString("fields", "id,name,email,gender");
                            GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                                public final void onCompleted(final JSONObject object, final GraphResponse response) {
                                    if (object != null) {
                                        new StringBuilder("user: ").append(object.toString());
                                        String accessToken = loginResult.getAccessToken().getToken();
                                        String userId = loginResult.getAccessToken().getUserId();
                                        String email = object.optString("email");
                                        String name = object.optString("name");
                                        String gender = object.optString("gender");
                                        // Gender is reduced to two values: "Male" or "MALE" become
                                        // "male", while "female", an empty string or any other
                                        // value become "female".
                                        if (gender.equalsIgnoreCase("male")) {
                                            gender = "male";
                                        } else {
                                            gender = "female";
                                        }
                                        HttpRequestTask task = new HttpRequestTask(FacebookSettingActivity.this, false, null);
                                        task.listener = new ResponseListener() {
                                            public final void onResponse(final HttpResponse resp, final JSONObject body) {
                                                boolean success = false;
                                                // A null response or body fails the bind silently. A
                                                // body whose result is false first shows the
                                                // server's error through handleErrorMessage and then
                                                // also ends in BIND_FAILED.
                                                if (resp != null && body != null) {
                                                    if (body.optBoolean("result")) {
                                                        success = true;
                                                    } else {
                                                        AppUtils.handleErrorMessage(FacebookSettingActivity.this, body);
                                                    }
                                                }
                                                if (success) {
                                                    // The id and token are stored only after the server
                                                    // confirms, so a failed bind leaves fbUserId null
                                                    // and the button offering another attempt.
                                                    FacebookSettingActivity.this.fbUserId = userId;
                                                    FacebookSettingActivity.this.fbAccessToken = accessToken;
                                                    FacebookSettingActivity.this.setBindState(BindState.BOUND);
                                                } else {
                                                    FacebookSettingActivity.this.setBindState(BindState.BIND_FAILED);
                                                }
                                            }
                                        };
                                        // The server expects positional arguments in this order:
                                        // token, Facebook user id, email, name, gender.
                                        task.start(new RpcRequest("facebook_associate")
                                                .addToArgs(accessToken)
                                                .addToArgs(userId)
                                                .addToArgs(email)
                                                .addToArgs(name)
                                                .addToArgs(gender));
                                        return;
                                    }
                                    // Reached when the Graph profile request returns no JSON
                                    // object.
                                    AppUtils.showToast(FacebookSettingActivity.this, R.string.facebook_error);
                                    FacebookSettingActivity.this.setBindState(BindState.BIND_FAILED);
                                }
                            });
                            request.setParameters(parameters);
                            request.executeAsync();
                        } else {
                            FacebookSettingActivity.this.findFriends();
                        }
                    }
                else{
                        // With no access token in the result, only a toast is shown and bindState
                        // is left as it was.
                        AppUtils.showToast(FacebookSettingActivity.this,R.string.error_facebook);
                    }

                }

                public final void onCancel() {
                    // The cancel toast appears only when the network is available. The state drops
                    // back to UNBOUND only if no account is bound, so a bound screen keeps its
                    // BOUND display.
                    if (AppUtils.checkNetwork(FacebookSettingActivity.this)) {
                        AppUtils.showToast(FacebookSettingActivity.this, R.string.facebook_login_cancelled);
                    }
                    if (FacebookSettingActivity.this.fbUserId == null) {
                        FacebookSettingActivity.this.setBindState(BindState.UNBOUND);
                    }
                }

                public final void onError(FacebookException exception) {
                    // When offline, no message is shown; otherwise the SDK's exception text is
                    // appended when there is one.
                    if (!AppUtils.checkNetwork(FacebookSettingActivity.this)) {
                    } else if (exception != null) {
                        AppUtils.showToastText(FacebookSettingActivity.this, FacebookSettingActivity.this.getString(R.string.error_fb_login) + ":" + " " + exception.getMessage());
                    } else {
                        AppUtils.showToast(FacebookSettingActivity.this, R.string.error_fb_login);
                    }
                    if (FacebookSettingActivity.this.fbUserId == null) {
                        FacebookSettingActivity.this.setBindState(BindState.BIND_FAILED);
                    }
                }
            });
            // Starts in CHECKING and waits for the server before the button can be used.
            this.checkBindState();
        }
    }


    protected void onPause() {
        super.onPause();
        // Pairs with activateApp in onResume so Facebook app-event logging covers only the time
        // the screen is in the foreground.
        AppEventsLogger.deactivateApp(this);
    }

    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    private void disableAssociateButton() {
        this.associateButton.setClickable(false);
    }

    private void enableAssociateButton() {
        this.associateButton.setClickable(true);
    }

    /**
     * Maps a state to the button's label and clickability. Clicks are accepted only in
     * CHECK_FAILED, UNBOUND and BIND_FAILED, the three states onClick reacts to.
     */
    private void setBindState(final int state) {
        this.bindState = state;
        switch (this.bindState) {
            case BindState.CHECKING: {
                this.disableAssociateButton();
                this.associateButton.setText(this.getString(R.string.fb_checking_bind_state) + "...");
                break;
            }
            case BindState.CHECK_FAILED: {
                this.enableAssociateButton();
                this.associateButton.setText(this.getString(R.string.fb_retyr_checking_bind_state));
                break;
            }
            case BindState.UNBOUND: {
                this.enableAssociateButton();
                this.associateButton.setText(this.getString(R.string.fb_bind));
                break;
            }
            case BindState.BINDING: {
                this.disableAssociateButton();
                this.associateButton.setText(this.getString(R.string.fb_binding) + "...");
                break;
            }
            case BindState.BIND_FAILED: {
                this.enableAssociateButton();
                this.associateButton.setText(this.getString(R.string.fb_fail_to_bind) + ".");
                break;
            }
            case BindState.BOUND: {
                this.disableAssociateButton();
                this.associateButton.setText(this.getString(R.string.fb_bound));
                // The grey text color and the visible find-friend item are never undone by any
                // other state, so they stay once BOUND has been shown.
                this.associateButton.setTextColor(this.getResources().getColor(R.color.gray_500));
                this.findFriendItem.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Queries the server for an existing link. A true result with a body holding fb_uid gives
     * BOUND; a body without fb_uid gives CHECK_FAILED; no body gives UNBOUND; a false result or
     * missing response gives CHECK_FAILED.
     */
    private void checkBindState() {
        this.setBindState(BindState.CHECKING);
        HttpRequestTask task = new HttpRequestTask(this, false, null);
        task.listener = new ResponseListener() {
            public final void onResponse(final HttpResponse resp, final JSONObject body) {
                boolean success = false;
                if (resp != null && body != null) {
                    success = body.optBoolean("result");
                    if (success) {
                        JSONObject result = body.optJSONObject("body");
                        if (result != null) {
                            if (result.has("fb_uid")) {
                                FacebookSettingActivity.this.fbUserId = result.optString("fb_uid");
                                FacebookSettingActivity.this.fbAccessToken = result.optString("access_token");
                                FacebookSettingActivity.this.setBindState(BindState.BOUND);
                            } else {
                                FacebookSettingActivity.this.setBindState(BindState.CHECK_FAILED);
                            }
                        } else {
                            FacebookSettingActivity.this.setBindState(BindState.UNBOUND);
                        }
                    }
                }
                // Runs only when result was false or absent, so it never overwrites the states set
                // in the branches above.
                if (!success) FacebookSettingActivity.this.setBindState(BindState.CHECK_FAILED);
            }
        };
        task.start(new RpcRequest("get_facebook_user"));
    }

    /**
     * showBinding is true for a bind from the button and false when findFriends needs a fresh
     * login, which keeps the button label unchanged.
     */
    private void loginWithFacebook(final boolean showBinding) {
        if (showBinding) this.setBindState(BindState.BINDING);
        // Logging out first clears the SDK's current token, so the login always yields a new
        // result for the registered callback.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
    }


    /**
     * Asks Facebook to delete all granted permissions for the current token, then logs out locally
     * once the Graph response reports success. With no current token it does nothing.
     */
    public final void revokePermissions() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null) {
            GraphRequest request = GraphRequest.newGraphPathRequest(current, "/me/permissions", new GraphRequest.Callback() {
                public final void onCompleted(final GraphResponse resp) {
                    JSONObject body = resp.getJSONObject();
                    if (body != null && body.has("success") && body.optBoolean("success")) {
                        LoginManager.getInstance().logOut();
                    }
                }
            });
            request.setHttpMethod(HttpMethod.DELETE);
            request.executeAsync();
        }
    }

    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btnAssociate: {
                if (AppUtils.checkNetwork(this)) {
                    // The literals are BindState codes: 2 is CHECK_FAILED (check again), 3 is
                    // UNBOUND and 5 is BIND_FAILED (both start a bind login). Any other state
                    // ignores the click.
                    switch (this.bindState) {
                        case 2: {
                            this.checkBindState();
                            break;
                        }
                        case 3:
                        case 5: {
                            this.loginWithFacebook(true);
                            break;
                        }
                    }
                }
                break;
            }
            case R.id.btnFindFriend: {
                this.findFriends();
                break;
            }
            case R.id.btnReturn: {
                this.finish();
                break;
            }
        }
    }


    /**
     * Opens the friend finder only after three checks in order: a usable current token, a token
     * user matching the bound fbUserId, and a granted user_friends permission.
     */
    private void findFriends() {
        boolean isUserIdValid = false;
        AccessToken token = AccessToken.getCurrentAccessToken();
        // The token counts as usable when it exists, is not expired and carries a non-empty user
        // id; otherwise a login is started and its callback calls findFriends again.
        if (token != null && !token.isExpired() && token.getUserId() != null && !token.getUserId().isEmpty()) {
            isUserIdValid = true;
        }
        if (!isUserIdValid) {
            this.loginWithFacebook(false);
            AppUtils.showToast(this, R.string.warn_fb_login);
        } else if (AccessToken.getCurrentAccessToken() == null || !AccessToken.getCurrentAccessToken().getUserId().equals(this.fbUserId)) {
            LoginManager.getInstance().logOut();
            AppUtils.showToast(this, R.string.warn_fb_not_same_acc);
        } else if (AppUtils.checkNetwork(this)) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                new GraphRequest(accessToken, "/me/permissions", null, HttpMethod.GET, new GraphRequest.Callback() {
                    public final void onCompleted(final GraphResponse response) {
                        boolean userFriendsEnabled = false;
                        if (response != null) {
                            JSONObject jsonObject = response.getJSONObject();
                            if (jsonObject != null && jsonObject.has("data")) {
                                JSONArray perms = jsonObject.optJSONArray("data");
                                // Stops at the first user_friends entry whose status is granted;
                                // entries with any other status are skipped.
                                for (int i = 0; i < perms.length(); i++) {
                                    JSONObject perm = perms.optJSONObject(i);
                                    if (perm != null && perm.has("permission") && "user_friends".equalsIgnoreCase(perm.optString("permission"))) {
                                        if (perm.optString("status").equals("granted")) {
                                            userFriendsEnabled = true;
                                            break;
                                        }
                                    }
                                }
                                if (userFriendsEnabled) {
                                    if (AccessToken.getCurrentAccessToken() != null) {
                                        String token = AccessToken.getCurrentAccessToken().getToken();
                                        // An unchanged token means the server already holds it, so
                                        // the friend finder opens without contacting the server.
                                        if (FacebookSettingActivity.this.fbAccessToken.equals(token)) {
                                            FacebookSettingActivity.this.startActivity(new Intent(FacebookSettingActivity.this, FacebookFindFriendActivity.class));
                                            return;
                                        }
                                        String fbId = FacebookSettingActivity.this.fbUserId;
                                        // The token changed since binding, so the new token and
                                        // the bound id are sent with facebook_auth before opening
                                        // the friend finder.
                                        HttpRequestTask task = new HttpRequestTask(FacebookSettingActivity.this, null);
                                        task.listener = new ResponseListener() {
                                            public final void onResponse(final HttpResponse response, final JSONObject body) {
                                                boolean success = false;
                                                if (response != null && body != null) {
                                                    // Only HTTP 200 with a true result and a non-empty
                                                    // body token counts as success; every other outcome
                                                    // ends in the connection_problem toast.
                                                    switch (response.statusCode) {
                                                        case 200: {
                                                            if (body.optBoolean("result")) {
                                                                JSONObject jsonBody = body.optJSONObject("body");
                                                                if (jsonBody != null) {
                                                                    String result = jsonBody.optString("token");
                                                                    if (!result.isEmpty()) {
                                                                        // Stores the SDK's current token, not the token
                                                                        // value returned by the server, so the next call
                                                                        // takes the unchanged-token path.
                                                                        FacebookSettingActivity.this.fbAccessToken = token;
                                                                        FacebookSettingActivity.this.startActivity(new Intent(FacebookSettingActivity.this, FacebookFindFriendActivity.class));
                                                                        success = true;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                if (!success)
                                                    AppUtils.showToast(FacebookSettingActivity.this, R.string.connection_problem);
                                            }
                                        };
                                        task.start(new RpcRequest("facebook_auth")
                                                .addToArgs(token)
                                                .addToArgs(fbId));
                                        return;
                                    }
                                    // Reached when the current token has become null between the
                                    // permission request and its answer.
                                    AppUtils.showToastText(FacebookSettingActivity.this, FacebookSettingActivity.this.getString(R.string.error_access_token_null));
                                    return;
                                }
                                // Without user_friends granted, all permissions are revoked and
                                // the user is told the friend list is unavailable.
                                FacebookSettingActivity.this.revokePermissions();
                                AppUtils.showToast(FacebookSettingActivity.this, R.string.error_fb_friend_list);
                                return;
                            }
                            // Reached when the permission response has no data array; the Graph
                            // error message is shown, or the literal "null error" when there is
                            // none.
                            String errorMsg;
                            if (response.getError() == null) {
                                errorMsg = "null error";
                            } else {
                                errorMsg = response.getError().getErrorMessage();
                            }
                            AppUtils.showToastText(FacebookSettingActivity.this, FacebookSettingActivity.this.getString(R.string.error_facebook) + ": " + errorMsg);
                        }
                    }
                }).executeAsync();
            } else {
                AppUtils.showToastText(this, this.getString(R.string.error_access_token_null));
            }
        }
    }


    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to the CallbackManager is what delivers the login result to the callback
        // registered in onCreate; without it no login outcome reaches this screen.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
