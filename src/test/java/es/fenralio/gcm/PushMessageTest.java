/*
 * Tests push delivery under Robolectric against the stub server. Each test signs in a fresh user,
 * stores a device token and subscribes an Events recorder to the default EventBus. push() starts
 * MyGcmListenerService with a RECEIVE intent, waits until the service stops itself and returns
 * whatever notification was posted under the given id, or null. Tests then check the notification,
 * its channel and content intent, and the last BoxedTotal or BoxedOffset event. Preferences
 * written with commit() before a push set which settings the service sees.
 */
package es.fenralio.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.JsonArray;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.notification.NotificationActivity;
import es.fenralio.schoolmates.model2.BoxedOffset;
import es.fenralio.schoolmates.model2.BoxedTotal;
import es.fenralio.schoolmates.pm.view.PMChatRoomActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /**
     * Notification ids that push() looks up once delivery is over: general pushes are read back
     * under GENERAL, chat pushes under PM.
     */
    private static final int GENERAL = 724665628;
    private static final int PM = 426579134;

    /** The EventBus events the app's screens would get. */
    public static class Events {
        /**
         * Events in arrival order; lastEvent() reads the end, and the settings test compares its
         * size before and after a push.
         */
        final List<Object> got = new ArrayList<>();

        public void onEvent(BoxedTotal e) {
            got.add(e);
        }

        public void onEvent(BoxedOffset e) {
            got.add(e);
        }
    }

    private Application app;
    private NotificationManager manager;
    private final Events events = new Events();

    @Before
    public void setUp() {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        Harness.signIn(app, "pushed" + System.nanoTime() + "@school.example");
        GcmUtils.saveToken(app, "token-of-this-device");
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Harness.signIn has just replaced the default EventBus instance, so registering after it
        // puts the recorder on the bus the service will post to.
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

    /** Delivers a push as the push service does: a RECEIVE start of the listener service. */
    private Notification push(int id, Bundle data) {
        // Clearing first means getNotification(id) sees only what this push posted; without it,
        // the second chat push in chatPushOpensTheRoomUnlessItIsOpen would still find the first
        // one's notification instead of null.
        manager.cancelAll();
        Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE).putExtras(data).putExtra("from", "sender");
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class, intent)
                .create().startCommand(0, 1).get();
        // waitFor keeps running the main looper until the service calls stopSelf, for up to 5 s,
        // and the test fails if it never does.
        assertTrue(Harness.waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000));
        return shadowOf(manager).getNotification(id);
    }

    private static Bundle chat(long conversationId) {
        Bundle data = new Bundle();
        data.putString("type", "conversation");
        data.putString("uid", "42");
        // The conversation id is written into the details JSON; chatPushOpensTheRoomUnlessItIsOpen
        // removes this key to get a push with no conversation id.
        data.putString("details", "{\"subject\":\"Ann\",\"message\":\"hi\",\"conversation_id\":" + conversationId + "}");
        return data;
    }

    private Object lastEvent() {
        // Throws when nothing was posted, so a push that sends no event fails the cast-and-check
        // that follows.
        return events.got.get(events.got.size() - 1);
    }

    @Test
    public void generalPushOpensTheNotificationListAndHonoursVibration() {
        Bundle data = new Bundle();
        data.putString("unread_count", "2");
        Notification n = push(GENERAL, data);
        assertEquals(Long.valueOf(1), ((BoxedTotal) lastEvent()).count);
        assertTrue(n.tickerText.toString().contains("2"));
        // With default settings the notification's channel carries a 500/500 vibration pattern;
        // once KEY_NOTIFICATION_VIBRATE is committed as false, the next push's channel must not
        // vibrate.
        assertArrayEquals(new long[] {500, 500}, manager.getNotificationChannel(n.getChannelId()).getVibrationPattern());
        assertTrue((shadowOf(n.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_NOTIFICATION_VIBRATE", false).commit();
        assertFalse(manager.getNotificationChannel(push(GENERAL, data).getChannelId()).shouldVibrate());
    }

    @Test
    public void chatPushOpensTheRoomUnlessItIsOpen() {
        String other = Harness.register("friend" + System.nanoTime() + "@school.example");
        long otherUid = Harness.rpc(other, "get_user_info").getAsJsonObject("body").get("uid").getAsLong();
        JsonArray to = new JsonArray();
        to.add(otherUid);
        String me = PreferenceManager.getDefaultSharedPreferences(app).getString("token", null);
        // A real conversation between this user and a second one is created so that cid is an id
        // the stub server knows.
        long cid = Harness.rpc(me, "create_conversation", to, null, "hi").getAsJsonObject("body").get("id").getAsLong();

        Notification n = push(PM, chat(cid));
        assertEquals(Long.valueOf(cid), ((BoxedOffset) lastEvent()).conversationId);
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PMChatRoomActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(cid, opens.getLongExtra("KEY_CONVERSATION_ID", -1));

        // With that room on screen, its pushes show nothing; one without a conversation id does.
        Robolectric.buildActivity(PMChatRoomActivity.class, opens).setup();
        // With the room for cid open, a push for that same conversation posts no notification.
        assertNull(push(PM, chat(cid)));
        Bundle noId = chat(cid);
        noId.remove("details");
        assertNotNull(push(PM, noId));
        // The push without details still sends a BoxedOffset, but its conversationId is null.
        assertNull(((BoxedOffset) lastEvent()).conversationId);
    }

    @Test
    public void settingsSilenceChatPushesOrAllPushes() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_PM_NOTIFICATION_ENABLE", false).commit();
        assertNull(push(PM, chat(77)));
        // Chat pushes re-enabled but notifications turned off as a whole: no notification is
        // posted, and the unchanged event count shows nothing reaches the EventBus either.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_PM_NOTIFICATION_ENABLE", true)
                .putBoolean("KEY_NOTIFICATION_CHECK", false).commit();
        int count = events.got.size();
        assertNull(push(PM, chat(77)));
        assertEquals(count, events.got.size());
    }
}
