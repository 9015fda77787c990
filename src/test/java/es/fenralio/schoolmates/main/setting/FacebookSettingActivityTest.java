/*
 * Robolectric tests that link the signed-in user to a Facebook account, list that account's
 * Facebook friends who use the app, and delete a Facebook-linked account. linkedUser registers
 * server users tied to given Facebook ids. free first removes any user an earlier run left tied to
 * an id, so each id can be linked again. The account values come from StandInAccount, and the
 * tests check that the screens send them to the server. Server calls are read through
 * SettingActivityTest.last, and dialogs through SettingActivityTest.latestDialog.
 */
package es.fenralio.schoolmates.main.setting;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.StandInAccount;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.SettingActivity;
import es.fenralio.schoolmates.main.profile.UserInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookSettingActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Harness.server();
        // The static loggingOut flag is reset so a logout in an earlier test does not carry over
        // into this one.
        AppUtils.loggingOut = false;
    }

    @Test
    public void linkingFacebookThenFindingFacebookFriends() {
        String tag = "fbl" + System.nanoTime();
        linkedUser(tag + "bella@t.example", "100000000000002");
        linkedUser(tag + "chris@t.example", "100000000000003");
        // The StandInAccount id is freed before signing in, so the activity can link it to the new
        // account.
        free(StandInAccount.USER_ID, StandInAccount.ACCESS_TOKEN);
        Harness.signIn(app, tag + "me@t.example");

        FacebookSettingActivity setting = Robolectric.buildActivity(FacebookSettingActivity.class).setup().get();
        TextView associate = setting.findViewById(R.id.btnAssociate);
        // The button only becomes clickable once the screen is ready, so the test waits for that
        // before clicking.
        assertTrue(Harness.waitFor(() -> associate.isClickable(), 5000));
        associate.performClick();
        assertTrue(Harness.waitFor(() -> setting.findViewById(R.id.itemFindFriend).getVisibility() == View.VISIBLE, 5000));
        // facebook_associate arguments are the access token, the Facebook id, the e-mail, an
        // argument not checked here, and the gender.
        JsonArray args = SettingActivityTest.last("facebook_associate").getAsJsonArray("args");
        assertEquals(StandInAccount.ACCESS_TOKEN, args.get(0).getAsString());
        assertEquals(StandInAccount.USER_ID, args.get(1).getAsString());
        assertEquals(StandInAccount.EMAIL, args.get(2).getAsString());
        // The gender is expected to be "male".
        assertEquals("male", args.get(4).getAsString());

        setting.findViewById(R.id.btnFindFriend).performClick();
        // The next screen is started asynchronously, so the test peeks until an intent is queued
        // before taking it.
        assertTrue(Harness.waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null, 5000));
        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(FacebookFindFriendActivity.class.getName(), next.getComponent().getClassName());

        FacebookFindFriendActivity friends = Robolectric.buildActivity(FacebookFindFriendActivity.class, next).setup().get();
        ListView list = friends.findViewById(R.id.listView);
        // The two users linked above, bella and chris, are the expected friends.
        assertTrue(Harness.waitFor(() -> names(list).size() == 2, 5000));
        JsonArray page = SettingActivityTest.last("page_user_facebook_friends").getAsJsonArray("args");
        // The friend list asks for page 1 with 10 rows.
        assertEquals(1, page.get(0).getAsInt());
        assertEquals(10, page.get(1).getAsInt());

        ((EditText) friends.findViewById(R.id.txtSearch)).setText(tag + "bel");
        friends.findViewById(R.id.btnSearch).performClick();
        // The keyword narrows the list to bella only.
        assertTrue(Harness.waitFor(() -> names(list).equals(List.of(tag + "bella")), 5000));
        // The keyword travels in the call's kwargs, not in its positional args.
        assertEquals(tag + "bel", SettingActivityTest.last("page_user_facebook_friends")
                .getAsJsonObject("kwargs").get("keyword").getAsString());
    }

    @Test
    public void deletingAFacebookLinkedAccountLogsOut() {
        String email = "fbd" + System.nanoTime() + "@t.example";
        free(StandInAccount.USER_ID, StandInAccount.ACCESS_TOKEN);
        String token = Harness.signIn(app, email);
        // Here the link is made straight through the RPC, with the display name "Me".
        Harness.rpc(token, "facebook_associate", StandInAccount.ACCESS_TOKEN, StandInAccount.USER_ID,
                email, "Me", "male");
        // With no stored login kind, the server says whether Facebook is linked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("fb_login").commit();

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // When Facebook is linked, the delete dialog offers a btnFacebook choice.
        setting.findViewById(R.id.setting_delete_account).performClick();
        assertTrue(Harness.waitFor(() -> SettingActivityTest.latestDialog() != null, 5000));
        SettingActivityTest.latestDialog().findViewById(R.id.btnFacebook).performClick();
        String deleted = app.getString(R.string.account_deleted);
        assertTrue(Harness.waitFor(() -> deleted.equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Argument 1 of delete_facebook_user is the Facebook user id.
        assertEquals(StandInAccount.USER_ID,
                SettingActivityTest.last("delete_facebook_user").getAsJsonArray("args").get(1).getAsString());
        // A missing stored token shows the app logged out after the deletion.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));
        assertTrue(setting.isFinishing());
    }

    /** A server user (named from the e-mail) linked to the given Facebook account. */
    private static void linkedUser(String email, String fbId) {
        // The token is built from the id, so each linked user gets its own token.
        String fbToken = "EAAStandInAccessTokenForUser" + fbId;
        // The token is freed from any earlier link before it is linked again.
        free(fbId, fbToken);
        Harness.rpc(Harness.register(email), "facebook_associate", fbToken, fbId, email, "x", "female");
    }

    /** Deletes whichever user an earlier test linked to this Facebook account. */
    private static void free(String fbId, String fbToken) {
        // The call is made without a session token. A true result means some user is still linked
        // to this Facebook account, and its body holds that user's token.
        JsonObject auth = Harness.rpc(null, "facebook_auth", fbToken, fbId);
        if (auth.get("result").getAsBoolean()) {
            Harness.rpc(auth.getAsJsonObject("body").get("token").getAsString(), "delete_facebook_user", fbToken, fbId);
        }
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof UserInfo) {
                // Names come straight from the UserInfo field, not from the row's text view.
                names.add(((UserInfo) adapter.getItem(i)).name);
            }
        }
        return names;
    }
}
