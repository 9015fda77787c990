/*
 * Stand-in for com.facebook.GraphRequest of the Facebook SDK (not available here). Requests are
 * answered locally from the StandInAccount, as the Graph API would answer for that user:
 * GET /me (the requested "fields" among id, name, email, gender, birthday; email and birthday
 * only when those permissions were granted), GET /me/permissions and DELETE /me/permissions
 * (revokes the grants). A token that is not the current one, or whose grants were revoked, gets
 * an OAuthException. Callbacks run on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, null, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, null, callback);
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public final void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
    }

    /**
     * The SDK's executeAsync returns a GraphRequestAsyncTask and calls the network off the main
     * thread; this one returns nothing and builds the answer on the main thread.
     */
    public final void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answer();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !accessToken.getToken().equals(current.getToken())
                || !StandInAccount.ACCESS_TOKEN.equals(current.getToken()) || current.getPermissions().isEmpty()
                || current.isExpired()) {
            return error(190, "OAuthException", "Error validating access token: the session is invalid.");
        }
        String path = graphPath == null ? "" : graphPath.replaceAll("^/+|/+$", "");
        try {
            if (path.equals("me") && httpMethod == HttpMethod.GET) {
                return new GraphResponse(this, me(current.getPermissions()), null);
            }
            if (path.equals("me/permissions") && httpMethod == HttpMethod.GET) {
                JSONArray data = new JSONArray();
                for (String permission : current.getPermissions()) {
                    data.put(new JSONObject().put("permission", permission).put("status", "granted"));
                }
                for (String permission : current.getDeclinedPermissions()) {
                    data.put(new JSONObject().put("permission", permission).put("status", "declined"));
                }
                return new GraphResponse(this, new JSONObject().put("data", data), null);
            }
            if (path.equals("me/permissions") && httpMethod == HttpMethod.DELETE) {
                AccessToken.setCurrentAccessToken(new AccessToken(current.getToken(),
                        current.getApplicationId(), current.getUserId(), Collections.<String>emptySet(),
                        current.getDeclinedPermissions(), current.getExpires(), current.getLastRefresh()));
                return new GraphResponse(this, new JSONObject().put("success", true), null);
            }
        } catch (JSONException e) {
            return error(1, "GraphMethodException", e.getMessage());
        }
        return error(2500, "OAuthException", "Unknown path components: /" + path);
    }

    private JSONObject me(Set<String> granted) throws JSONException {
        String fields = parameters.getString("fields");
        Set<String> wanted = new LinkedHashSet<>(Arrays.asList(
                (fields == null || fields.trim().isEmpty() ? "id,name" : fields).split("\\s*,\\s*")));
        JSONObject user = new JSONObject();
        user.put("id", StandInAccount.USER_ID);
        if (wanted.contains("name")) {
            user.put("name", StandInAccount.NAME);
        }
        if (wanted.contains("gender")) {
            user.put("gender", StandInAccount.GENDER);
        }
        if (wanted.contains("email") && granted.contains("email")) {
            user.put("email", StandInAccount.EMAIL);
        }
        if (wanted.contains("birthday") && granted.contains("user_birthday")) {
            user.put("birthday", StandInAccount.BIRTHDAY);
        }
        return user;
    }

    private GraphResponse error(int code, String type, String message) {
        return new GraphResponse(this, null, new FacebookRequestError(code, type, message));
    }
}
