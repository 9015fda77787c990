/*
 * Robolectric tests for group management, each signing up accounts with a nanoTime tag so names
 * and emails never clash between runs. The first test has the admin open the member screen through
 * ChatRoomDetailPresenter.start, page it, remove one member and add another through the search
 * result. The second test walks the new-group flow across four activities. Each started intent is
 * built into the next activity, and each result is fed back with receiveResult in reverse order,
 * until the inbox shows the group. The checks cover both the screens and the calls the server
 * logged.
 */
package es.fenralio.schoolmates.pm;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.pm.presenter.ChatRoomDetailPresenter;
import es.fenralio.schoolmates.pm.view.PMChatRoomDetailActivity;
import es.fenralio.schoolmates.pm.view.PMCreateConversationActivity;
import es.fenralio.schoolmates.pm.view.PMHomeActivity;
import es.fenralio.schoolmates.pm.view.PMPickMemberActivity;
import es.fenralio.schoolmates.pm.view.PMSearchActivity;

import static es.fenralio.schoolmates.pm.Pm.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Groups: an admin's member screen (pages of 20, the admin marked, removing and adding members),
 * and a new group (name, first message and type, friends picked in the search, then the inbox).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAdminPagesRemovesAndAddsMembers() {
        // Appended to every email so this run's accounts are unique.
        String tag = "" + System.nanoTime();
        String mine = Pm.signIn("admin" + tag + "@members.example");
        long me = AppUtils.getUid(app);
        // 21 others plus me make 22 members, one more page than the 20 shown first.
        long[] others = new long[21];
        for (int i = 0; i < others.length; i++) {
            others[i] = Pm.uid(Harness.register("m" + i + "x" + tag + "@members.example"));
        }
        long carol = Pm.uid(Harness.register("carol" + tag + "@members.example"));
        long team = Pm.conversation(mine, others, "Team", "hi");

        Activity chat = Robolectric.setupActivity(Activity.class);
        ChatRoomDetailPresenter.start(chat, team, "Team", true, me); // the group title's tap in the room
        PMChatRoomDetailActivity members = Robolectric.buildActivity(PMChatRoomDetailActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        ListView list = members.findViewById(R.id.listView);
        // the footer in view loads the first page
        assertTrue(Harness.waitFor(() -> column(list, R.id.txtName).size() == 20, 5000));
        // The admin comes first, listed by the email's name part.
        assertEquals("admin" + tag, column(list, R.id.txtName).get(0));
        // imgSelected marks the admin: shown on row 0, hidden on the next row.
        assertEquals(View.VISIBLE, Pm.row(list, 0).findViewById(R.id.imgSelected).getVisibility());
        assertEquals(View.GONE, Pm.row(list, 1).findViewById(R.id.imgSelected).getVisibility());
        // Tapping the footer loads the remaining 2 members.
        members.findViewById(R.id.txtHeaderFooter).performClick();
        assertTrue(Harness.waitFor(() -> column(list, R.id.txtName).size() == 22, 5000));

        // long-press a member, remove, confirm
        Pm.row(list, 1).findViewById(R.id.layoutContainer).performLongClick();
        // The long press selects the row and brings up Remove.
        assertEquals(View.VISIBLE, members.findViewById(R.id.btnRemove).getVisibility());
        members.findViewById(R.id.btnRemove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 22 minus the removed member leaves 21.
        assertTrue(Harness.waitFor(() -> column(list, R.id.txtName).size() == 21
                && !column(list, R.id.txtName).contains("m0x" + tag), 5000));

        members.findViewById(R.id.btnAdd).performClick();
        // Add opens the user search for a result.
        ShadowActivity.IntentForResult search = shadowOf(members).getNextStartedActivityForResult();
        assertEquals(PMSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        // The search result is a JSON array of uid and name objects under KEY_USER_INFO.
        shadowOf(members).receiveResult(search.intent, Activity.RESULT_OK, new Intent()
                .putExtra("KEY_USER_INFO", "[{\"uid\":" + carol + ",\"name\":\"carol" + tag + "\"}]"));
        assertTrue(Harness.waitFor(() -> column(list, R.id.txtName).contains("carol" + tag), 5000));
        // Checked on the server too, on page 1 with a page size of 50, which covers every member.
        assertTrue(Harness.rpc(mine, "page_conversation_members", team, 1, 50).toString().contains("\"uid\":" + carol));
    }

    @Test
    public void createsASecretGroupOfPickedFriends() {
        String tag = "" + System.nanoTime();
        String mine = Pm.signIn("me" + tag + "@group.example");
        long me = Pm.uid(mine);
        // 11 pals, named a to k, made mutual friends: a search for "pal" fills one page of 10 and
        // 1 more.
        long[] pals = new long[11];
        for (int i = 0; i < pals.length; i++) {
            String pal = Harness.register("pal" + (char) ('a' + i) + tag + "@group.example");
            pals[i] = Pm.uid(pal);
            Harness.rpc(mine, "add_friend", pals[i]);
            Harness.rpc(pal, "add_friend", me);
        }
        PMHomeActivity home = Robolectric.buildActivity(PMHomeActivity.class).setup().get();
        ListView inbox = home.findViewById(R.id.listView);
        // Add on the inbox opens group creation for a result.
        home.findViewById(R.id.btnAdd).performClick();
        ShadowActivity.IntentForResult toCreate = shadowOf(home).getNextStartedActivityForResult();
        PMCreateConversationActivity create = Robolectric.buildActivity(PMCreateConversationActivity.class,
                toCreate.intent).setup().get();

        create.findViewById(R.id.btnDone).performClick(); // no name yet
        assertEquals(app.getString(R.string.pm_warn_empty_group_title), ShadowToast.getTextOfLatestToast());
        // With no name, nothing is started.
        assertNull(shadowOf(create).getNextStartedActivityForResult());
        ((EditText) create.findViewById(R.id.txtRoomName)).setText("Trip");
        ((EditText) create.findViewById(R.id.txtFirstMessage)).setText("let's go");
        // Secret makes the create call end in "anonymous" rather than the "realname" that
        // Pm.conversation sends.
        create.findViewById(R.id.btnCommentSecret).performClick();
        create.findViewById(R.id.btnDone).performClick();
        // With a name set, Done opens member picking.
        ShadowActivity.IntentForResult toPick = shadowOf(create).getNextStartedActivityForResult();
        PMPickMemberActivity pick = Robolectric.buildActivity(PMPickMemberActivity.class, toPick.intent).setup().get();

        // Member picking starts the search as soon as it is created.
        ShadowActivity.IntentForResult toSearch = shadowOf(pick).getNextStartedActivityForResult();
        PMSearchActivity search = Robolectric.buildActivity(PMSearchActivity.class, toSearch.intent).setup().get();
        ((EditText) search.findViewById(R.id.txtSearch)).setText("pal");
        ListView found = search.findViewById(R.id.listView);
        // Typing sends page 1 of 10 and shows 10 rows.
        assertTrue(Harness.waitFor(() -> Pm.sentBy(me).contains("[\"pal\",1,10]")
                && column(found, R.id.txtName).size() == 10, 5000)); // the first page
        // The footer asks for page 2, which holds the 11th pal.
        search.findViewById(R.id.txtHeaderFooter).performClick();
        assertTrue(Harness.waitFor(() -> Pm.sentBy(me).contains("[\"pal\",2,10]")
                && column(found, R.id.txtName).size() == 11, 5000));
        // The long press picks the first row and the tap picks row 10; the two picks show up in
        // the result below.
        Pm.row(found, 0).findViewById(R.id.layoutContainer).performLongClick();
        Pm.row(found, 10).findViewById(R.id.layoutContainer).performClick();
        search.findViewById(R.id.btnDone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Done and the confirm dialog end the search with RESULT_OK.
        assertTrue(Harness.waitFor(search::isFinishing, 1000));
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        // The search's result intent goes back to the picker.
        shadowOf(pick).receiveResult(toSearch.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // The picker lists the two picked friends.
        assertEquals(2, ((ListView) pick.findViewById(R.id.listView)).getAdapter().getCount());
        // Done on the picker sends create_conversation and finishes.
        pick.findViewById(R.id.btnDone).performClick();
        assertTrue(Harness.waitFor(pick::isFinishing, 5000));
        // The args hold the picked uids, row 10's first, then the name, the first message, false
        // for a group rather than one-to-one, and "anonymous".
        assertEquals("[[" + pals[10] + "," + pals[0] + "],\"Trip\",\"let's go\",false,\"anonymous\"]",
                Pm.last(me, "create_conversation").get("args").toString());

        // The results are passed back up: picker to creation, which finishes, then creation to the
        // inbox.
        shadowOf(create).receiveResult(toPick.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertTrue(create.isFinishing());
        shadowOf(home).receiveResult(toCreate.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        // The inbox reloads and lists only the new group.
        assertTrue(Harness.waitFor(() -> column(inbox, R.id.txtSubject).equals(Arrays.asList("Trip")), 5000));
    }
}
