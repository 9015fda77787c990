/*
 * Drives the login screen through Robolectric against the Harness server, and checks both the
 * screen each flow starts and the RPCs that reached the server. Each test opens LoginActivity with
 * launch(), which records the server's request count in mark and clears queued started intents, so
 * functions() and waitStarted() see only what that login caused. Tests then click through the
 * fragments the login screen hosts, found by their class-name tag, until an intent to MainActivity
 * or RegisterActivity appears. tearDown pauses, stops and destroys every screen launch() built.
 * started, shownAlert and click are package-level so the other start tests reuse them.
 */
package es.fenralio.schoolmates.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.StandInAccount;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import es.fenralio.R;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.MainActivity;
import es.fenralio.schoolmates.playlist.PlaylistDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in by e-mail or Facebook from the login screen, and the first-login steps. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Every controller launch() built in this test, kept so tearDown can destroy each one; screens
     * built directly with Robolectric.buildActivity, such as the register screen, are not in it.
     */
    private final List<ActivityController<LoginActivity>> launched = new ArrayList<>();
    /**
     * Size of the server's received list when the latest launch() ran; functions() reads only from
     * this index on, so a second launch() in one test starts a fresh count.
     */
    private int mark;

    @Before
    public void setUp() {
        // The returned server is dropped; later code reaches it by calling Harness.server() again.
        Harness.server();
    }

    /** Closes the login screens, so they leave the EventBus (TextHolder) as in the app. */
    @After
    public void tearDown() {
        for (ActivityController<LoginActivity> screen : launched) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void emailLoginOpensTheMainScreen() {
        // System.nanoTime() gives a new address on each run, so a rerun against the same server
        // registers a new account instead of reusing an old one.
        String email = "login" + System.nanoTime() + "@school.example";
        // Clears the first-login flag of the new account, so the login skips the playlist and
        // friend steps; in the first-login test the flag is left set, and follow_schools and
        // update_first_login appear.
        Harness.rpc(Harness.register(email), "update_first_login", false);
        LoginActivity login = emailLogin(email, "secret123");
        waitStarted(login, MainActivity.class);
        // A successful login stores the token and e-mail in the default SharedPreferences; the
        // token is checked only by its 32-character length.
        assertEquals(32, PreferenceManager.getDefaultSharedPreferences(login).getString("token", "").length());
        assertEquals(email, PreferenceManager.getDefaultSharedPreferences(login).getString("email", ""));
        // Only auth and get_user_info, because with the first login already cleared nothing more
        // is sent.
        assertEquals(List.of("auth", "get_user_info"), functions());
    }

    @Test
    public void refusedLoginShowsTheRefusalAndStays() {
        String email = "wrong" + System.nanoTime() + "@school.example";
        Harness.register(email);
        LoginActivity login = emailLogin(email, "not-the-password");
        // The toast is compared as literal text, so changing the app's refusal message breaks this
        // test.
        assertTrue(Harness.waitFor(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()), 15000));
        // The form has no check of its own: an empty field is refused by the server alike.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.txtPassword)).setText("");
        login.findViewById(R.id.btnDone).performClick();
        assertTrue(Harness.waitFor(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()), 15000));
        // The two auth calls in a row collapse to one entry in functions(), so this also shows no
        // other RPC came between or after them.
        assertEquals(List.of("auth"), functions()); // both refused, nothing further sent
        // peek leaves the queue as it is; null means the login screen started no other screen.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void firstLoginFollowsTheTickedPlaylistsThenOpensTheMainScreen() {
        String email = "first" + System.nanoTime() + "@school.example";
        String token = Harness.register(email);
        LoginActivity login = emailLogin(email, "secret123");
        // Done is pressed without changing the ticks, so the preselected playlist is the one
        // followed.
        fragment(login, SelectPlaylistFragment.class).findViewById(R.id.btnDone).performClick();
        waitStarted(login, MainActivity.class);
        // The expected order requires follow_schools to be sent before update_first_login.
        assertEquals(List.of("auth", "get_user_info", "follow_schools", "update_first_login"), functions());
        // The preselected "Schools Secrets" playlist holds school 1.
        assertTrue(Harness.rpc(token, "page_following_schools", 1, 50).toString().contains("\"id\":1,"));
        // first_login reads 0 once update_first_login has run.
        assertEquals(0, Harness.rpc(token, "get_user_info").getAsJsonObject("body").get("first_login").getAsInt());
    }

    @Test
    public void backDuringFirstLoginLeavesThePlaylistThenOffersToSkip() {
        String email = "skip" + System.nanoTime() + "@school.example";
        Harness.register(email);
        LoginActivity login = emailLogin(email, "secret123");
        // layoutPlayList holds one child view per playlist; the first one is opened by tapping its
        // name.
        ViewGroup list = fragment(login, SelectPlaylistFragment.class).findViewById(R.id.layoutPlayList);
        list.getChildAt(0).findViewById(R.id.txtPlayListName).performClick();
        // Waits for the detail fragment to show, so the first back press removes it rather than
        // the playlist step.
        fragment(login, PlaylistDetailFragment.class);
        login.onBackPressed();
        // The first back press only removes the detail fragment; the login screen stays on the
        // playlist step.
        assertTrue(Harness.waitFor(() -> login.getSupportFragmentManager()
                .findFragmentByTag(PlaylistDetailFragment.class.getName()) == null, 2000));

        login.onBackPressed();
        // The second back press asks whether to skip; the positive button accepts, which sends
        // update_first_login without follow_schools.
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        waitStarted(login, MainActivity.class);
        assertEquals(List.of("auth", "get_user_info", "update_first_login"), functions());
    }

    @Test
    public void facebookLoginOfANewUserRegistersAddsFriendsAndReachesTheMainScreen() {
        // Without this, a rerun finds the account already linked, facebook_auth succeeds at once
        // and RegisterActivity is never started.
        unlinkStandInFacebookAccount();
        // A friend of the stand-in account on Facebook who uses the app (already so in a rerun).
        Harness.rpc(null, "facebook_register", "EAAStandInAccessTokenForUser100000000000002", "100000000000002",
                "bella" + System.nanoTime() + "@school.example", null, "Bella Wong", "female", "1998-09-02",
                new JsonArray(), 0, "", 0, "0", "0", new JsonObject());
        // launch() runs after the setup RPCs, so mark keeps them out of functions().
        LoginActivity login = launch();
        login.findViewById(R.id.btnFacebook).performClick();
        waitStarted(login, RegisterActivity.class);
        // Takes the RegisterActivity intent off the queue, so the later peek in waitStarted looks
        // past it.
        Intent toRegister = shadowOf(login).getNextStartedActivity();
        // The Facebook user id reaches the register screen as the KEY_FB_UID extra.
        assertEquals(StandInAccount.USER_ID, toRegister.getStringExtra("KEY_FB_UID"));

        // Built from the captured intent and not added to launched, so tearDown does not destroy
        // this screen.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        // The e-mail field opens already filled with the Facebook account's address.
        assertEquals(StandInAccount.EMAIL, ((EditText) register.findViewById(R.id.txtEmail)).getText().toString());
        RegisterActivityTest.pickSchoolYearAndAgree(register);
        register.findViewById(R.id.btnDone).performClick();
        // The playlist step is shown by the login screen, not by the register screen, after
        // registering.
        fragment(login, SelectPlaylistFragment.class).findViewById(R.id.btnDone).performClick();
        assertTrue(register.isFinishing());
        ViewGroup friends = fragment(login, AddFacebookFriendFragment.class).findViewById(R.id.layoutFriendList);
        // One row is expected, for the friend account registered at the start of the test.
        assertTrue(Harness.waitFor(() -> friends.getChildCount() == 1, 15000));
        friends.getChildAt(0).findViewById(R.id.checkbox).performClick();
        fragment(login, AddFacebookFriendFragment.class).findViewById(R.id.btnDone).performClick();

        waitStarted(login, MainActivity.class);
        assertEquals(List.of("facebook_auth", "facebook_register", "facebook_auth", "get_user_info", "follow_schools",
                "page_user_facebook_friends", "add_friends", "update_first_login"), functions());
        // A Facebook login sets the fb_login preference to true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("fb_login", false));
        // Logs in as the friend to check that add_friends left a friend request carrying this
        // account's name.
        String bella = Harness.rpc(null, "facebook_auth", "EAAStandInAccessTokenForUser100000000000002",
                "100000000000002").getAsJsonObject("body").get("token").getAsString();
        assertTrue(Harness.rpc(bella, "page_friend_requests", 1, 10).toString().contains(StandInAccount.NAME));

        // Next time the known Facebook user goes straight to the main screen.
        LoginActivity again = launch();
        again.findViewById(R.id.btnFacebook).performClick();
        waitStarted(again, MainActivity.class);
        // launch() reset mark and drained the earlier MainActivity intent, so only the second
        // login's two requests count and the wait needs a new intent.
        assertEquals(List.of("facebook_auth", "get_user_info"), functions());
    }

    /** The stand-in Facebook account is shared by every test on the one server: start it unlinked. */
    private static void unlinkStandInFacebookAccount() {
        JsonObject auth = Harness.rpc(null, "facebook_auth", StandInAccount.ACCESS_TOKEN, StandInAccount.USER_ID);
        // A false result means the account is not linked and there is nothing to delete; when it
        // is true, the returned session token authorises delete_facebook_user.
        if (auth.get("result").getAsBoolean()) {
            Harness.rpc(auth.getAsJsonObject("body").get("token").getAsString(), "delete_facebook_user",
                    StandInAccount.ACCESS_TOKEN, StandInAccount.USER_ID);
        }
    }

    private LoginActivity launch() {
        mark = Harness.server().received().size();
        // Drains every queued started intent, so started() later sees only intents this launch
        // causes; without it the MainActivity intent of an earlier login in the same test would
        // satisfy waitStarted at once.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens an earlier step started (the list is the application's)
        }
        // setup() creates, starts and resumes the activity, so the screen is showing when it is
        // returned.
        launched.add(Robolectric.buildActivity(LoginActivity.class).setup());
        return launched.get(launched.size() - 1).get();
    }

    private LoginActivity emailLogin(String email, String password) {
        LoginActivity login = launch();
        login.findViewById(R.id.btnLoginPage).performClick();
        // Idles the main looper so the e-mail form that btnLoginPage brings up exists before its
        // fields are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnDone).performClick();
        return login;
    }

    /** Waits for the screen to start the given one; says what the server got and showed if not. */
    private void waitStarted(Activity from, Class<?> screen) {
        // The failure message lists the requests sent and the latest toast, so a failing run shows
        // how far the flow got.
        assertTrue(screen.getSimpleName() + " not started; server got " + functions() + ", toast "
                + ShadowToast.getTextOfLatestToast(), Harness.waitFor(() -> started(from, screen), 15000));
    }

    static boolean started(Activity from, Class<?> screen) {
        // peek leaves the intent queued, so a test can still take it with getNextStartedActivity,
        // as the Facebook test does.
        Intent next = shadowOf(from).peekNextStartedActivity();
        // An intent without a component never counts as a match.
        return next != null && next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName());
    }

    /** The view of the login screen's fragment of this type, once it shows. */
    private static android.view.View fragment(LoginActivity login, Class<? extends Fragment> type) {
        // The wait's result is ignored; the assertion below reports a missing fragment or view by
        // the type's simple name.
        Harness.waitFor(() -> login.getSupportFragmentManager().findFragmentByTag(type.getName()) != null, 15000);
        // Fragments are found by a tag equal to the class's full name, so only ones the screen
        // added under that tag are found.
        Fragment fragment = login.getSupportFragmentManager().findFragmentByTag(type.getName());
        assertTrue(type.getSimpleName() + " not shown", fragment != null && fragment.getView() != null);
        return fragment.getView();
    }

    static AlertDialog shownAlert() {
        // Accepts the latest dialog once it is a showing AlertDialog; an earlier alert that is
        // still latest and showing satisfies it at once.
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 15000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the button posts before the caller's next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The RPCs the server received since launch(), a repeat in a row counted once: login screens
     * that tests of other classes left open also answer the TextHolder event.
     */
    private List<String> functions() {
        List<String> names = new ArrayList<>();
        List<JsonObject> all = Harness.server().received();
        for (JsonObject r : all.subList(mark, all.size())) {
            String f = r.has("function") ? r.get("function").getAsString() : null;
            // Example: received auth, auth, a record without a function, auth, get_user_info gives
            // [auth, get_user_info]; the unnamed record is skipped and does not break the run of
            // auth.
            if (f != null && (names.isEmpty() || !names.get(names.size() - 1).equals(f))) {
                names.add(f);
            }
        }
        return names;
    }
}
