package es.fenralio.schoolmates.pm;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import es.fenralio.gcm.GcmUtils;
import es.fenralio.gcm.MyGcmListenerService;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.SchoolmatesApi;

/** What the pm tests share: the other users' side, what the app sent, pushes and list rows. */
final class Pm {
    private Pm() {
    }

    /**
     * Harness.signIn, and the inbox fetch flag cleared: a fetch that an earlier test's end cut
     * off never reset it, and while it is set no inbox asks for its conversations.
     */
    static String signIn(String email) {
        SchoolmatesApi.isFetchingConversations = false;
        return Harness.signIn(RuntimeEnvironment.getApplication(), email);
    }

    static long uid(String token) {
        return Harness.rpc(token, "get_user_info").getAsJsonObject("body").get("uid").getAsLong();
    }

    /** A conversation made by the token's user: a group with a subject, one-to-one without. */
    static long conversation(String token, long[] members, String subject, String text) {
        return Harness.rpc(token, "create_conversation", members, subject, text, subject == null, "realname")
                .getAsJsonObject("body").get("id").getAsLong();
    }

    /** Everything the server got from this user, one call a line. */
    static String sentBy(long uid) {
        StringBuilder out = new StringBuilder();
        for (JsonObject o : Harness.server().received()) {
            if (o.has("uid") && !o.get("uid").isJsonNull() && o.get("uid").getAsLong() == uid) {
                out.append(o).append('\n');
            }
        }
        return out.toString();
    }

    static JsonObject last(long uid, String function) {
        JsonObject found = null;
        for (String line : sentBy(uid).split("\n")) {
            if (line.contains("\"function\":\"" + function + "\"")) {
                found = com.google.gson.JsonParser.parseString(line).getAsJsonObject();
            }
        }
        return found;
    }

    /** A message push, as the push service gets it; details null is a push without them. */
    static void push(String details) {
        GcmUtils.saveToken(RuntimeEnvironment.getApplication(), "gcm-token");
        Bundle data = new Bundle();
        data.putString("type", "conversation");
        data.putString("details", details);
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("gcm", data);
    }

    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** The text of one view in each row of the list, footers left out. */
    static List<String> column(ListView list, int id) {
        List<String> out = new ArrayList<>();
        int rows = list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
        for (int i = 0; i < rows; i++) {
            out.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return out;
    }
}
