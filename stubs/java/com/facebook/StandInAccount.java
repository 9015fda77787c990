/*
 * Stand-in for the Facebook SDK (com.facebook:facebook-android-sdk), which signs in through
 * Facebook's servers and can't be used here. This class is not part of the SDK: it holds the one
 * Facebook account the stand-in SDK signs in with. The stub server (stubs/server,
 * stubserver.FacebookDirectory) knows the same account, so facebook_auth, facebook_register and
 * facebook_associate accept its user id and access token.
 */
package com.facebook;

public final class StandInAccount {
    public static final String APPLICATION_ID = "000000000000000";
    public static final String USER_ID = "100000000000001";
    public static final String ACCESS_TOKEN = "EAAStandInAccessTokenForUser100000000000001";
    public static final String NAME = "Alex Chan";
    public static final String EMAIL = "alex.chan@facebook.example";
    public static final String GENDER = "male";
    /** Graph API format, MM/dd/yyyy. */
    public static final String BIRTHDAY = "04/15/1998";

    private StandInAccount() {
    }
}
