/*
 * Stand-in for com.google.android.gms.iid.InstanceID of Google Play services (not available
 * here). Tokens are made on the device: getToken returns the token stored for the sender and
 * scope, making and storing a new random one the first time; deleteToken forgets it.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {
    private static final String PREFS = "com.google.android.gms.appid";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences store;

    private InstanceID(Context context) {
        store = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    private String getId() {
        synchronized (InstanceID.class) {
            String id = store.getString("|S|id", null);
            if (id == null) {
                id = randomString(8);
                store.edit().putString("|S|id", id).commit();
            }
            return id;
        }
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || scope == null) {
            throw new IOException("MISSING_SENDER_OR_SCOPE");
        }
        synchronized (InstanceID.class) {
            String key = "|T|" + authorizedEntity + "|" + scope;
            String token = store.getString(key, null);
            if (token == null) {
                // Google Play services gets this token from Google's servers over the network;
                // this stub makes it on the device from the stored id and random bytes, and keeps
                // it until deleteToken.
                token = getId() + ":APA91b" + randomString(102);
                store.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        synchronized (InstanceID.class) {
            store.edit().remove("|T|" + authorizedEntity + "|" + scope).commit();
        }
    }

    private static String randomString(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
