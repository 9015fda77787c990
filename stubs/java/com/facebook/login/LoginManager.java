/*
 * Stand-in for com.facebook.login.LoginManager of the Facebook SDK (not available here).
 * A login completes at once, without any dialog: the StandInAccount grants every permission asked
 * for, its token becomes the current AccessToken, and onSuccess of the callback registered by the
 * activity that asked is called on the main thread. logOut clears the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.StandInAccount;
import com.facebook.internal.CallbackManagerImpl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class LoginManager {
    private static final long TOKEN_LIFETIME_MS = TimeUnit.DAYS.toMillis(60);
    private static LoginManager instance;

    /** Callback managers with a login callback, each with the activity that registered it. */
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final WeakReference<Activity> owner;
        final CallbackManagerImpl callbackManager;

        Registration(Activity owner, CallbackManagerImpl callbackManager) {
            this.owner = new WeakReference<>(owner);
            this.callbackManager = callbackManager;
        }
    }

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Forgets every registration (called when the SDK is initialized for a new application). */
    public synchronized void reset() {
        registrations.clear();
    }

    public synchronized void registerCallback(CallbackManager callbackManager,
                                              FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        CallbackManagerImpl impl = (CallbackManagerImpl) callbackManager;
        impl.registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE, callback);
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).callbackManager == impl) {
                registrations.remove(i);
            }
        }
        registrations.add(new Registration(FacebookSdk.getLastCreatedActivity(), impl));
    }

    /**
     * The SDK throws a FacebookException when a publish or manage permission is passed here; this
     * stub grants every name it is given.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final Set<String> granted = new HashSet<>(permissions == null
                ? Collections.<String>emptySet() : permissions);
        final CallbackManagerImpl target = findCallbackManager(activity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Date now = new Date();
                AccessToken token = new AccessToken(StandInAccount.ACCESS_TOKEN,
                        StandInAccount.APPLICATION_ID, StandInAccount.USER_ID, granted,
                        Collections.<String>emptySet(), new Date(now.getTime() + TOKEN_LIFETIME_MS), now);
                AccessToken.setCurrentAccessToken(token);
                if (target != null) {
                    @SuppressWarnings("unchecked")
                    FacebookCallback<LoginResult> callback = (FacebookCallback<LoginResult>)
                            target.getCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE);
                    if (callback != null) {
                        callback.onSuccess(new LoginResult(token, granted, Collections.<String>emptySet()));
                    }
                }
            }
        });
    }

    public void logOut() {
        // The SDK's logOut also clears the current Profile; this stub clears only the token.
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * In the SDK, the result reaches whichever CallbackManager the activity's onActivityResult
     * hands it to; here the pick is that activity's newest registration, else the newest of all,
     * else none.
     */
    private synchronized CallbackManagerImpl findCallbackManager(Activity activity) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).owner.get() == activity) {
                return registrations.get(i).callbackManager;
            }
        }
        return registrations.isEmpty() ? null : registrations.get(registrations.size() - 1).callbackManager;
    }
}
