/*
 * Stand-in for com.facebook.AccessToken of the Facebook SDK (not available here). The current
 * token is kept in the app's SharedPreferences, as the SDK caches it; the stand-in login
 * (login.LoginManager) sets it to the StandInAccount's token and logOut clears it.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static final String PREFS = "com.facebook.AccessTokenManager.SharedPreferences";
    private static final String KEY = "com.facebook.AccessTokenManager.CachedAccessToken";

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Date expires;
    private final Date lastRefresh;

    public AccessToken(String accessToken, String applicationId, String userId,
                       Collection<String> permissions, Collection<String> declinedPermissions,
                       Date expirationTime, Date lastRefreshTime) {
        // Unlike the Facebook SDK, whose constructor rejects a null or empty token, application id
        // or user id, this stub stores whatever it is given.
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(permissions == null
                ? new HashSet<String>() : new HashSet<>(permissions));
        this.declinedPermissions = Collections.unmodifiableSet(declinedPermissions == null
                ? new HashSet<String>() : new HashSet<>(declinedPermissions));
        this.expires = expirationTime != null ? expirationTime : new Date(Long.MAX_VALUE);
        this.lastRefresh = lastRefreshTime != null ? lastRefreshTime : new Date();
    }

    public static AccessToken getCurrentAccessToken() {
        SharedPreferences prefs = prefs();
        // Before FacebookSdk is initialized this stub returns null, and setCurrentAccessToken does
        // nothing, where the SDK throws because it is not initialized.
        if (prefs == null) {
            return null;
        }
        String json = prefs.getString(KEY, null);
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            return new AccessToken(o.getString("token"), o.getString("application_id"),
                    o.getString("user_id"), toSet(o.optJSONArray("permissions")),
                    toSet(o.optJSONArray("declined_permissions")), new Date(o.getLong("expires_at")),
                    new Date(o.getLong("last_refresh")));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        if (accessToken == null) {
            prefs.edit().remove(KEY).apply();
            return;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("token", accessToken.token);
            o.put("application_id", accessToken.applicationId);
            o.put("user_id", accessToken.userId);
            o.put("permissions", new JSONArray(accessToken.permissions));
            o.put("declined_permissions", new JSONArray(accessToken.declinedPermissions));
            o.put("expires_at", accessToken.expires.getTime());
            o.put("last_refresh", accessToken.lastRefresh.getTime());
            prefs.edit().putString(KEY, o.toString()).apply();
        } catch (JSONException e) {
            throw new FacebookException(e);
        }
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public Date getExpires() {
        return expires;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    @Override
    public String toString() {
        return "{AccessToken token:ACCESS_TOKEN_REMOVED permissions:" + permissions + "}";
    }

    private static SharedPreferences prefs() {
        Context context = FacebookSdk.isInitialized() ? FacebookSdk.getApplicationContext() : null;
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Set<String> toSet(JSONArray array) {
        Set<String> set = new HashSet<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                set.add(array.optString(i));
            }
        }
        return set;
    }
}
