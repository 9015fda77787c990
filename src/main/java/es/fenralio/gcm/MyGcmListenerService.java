/*
 * Turns each incoming push into a notification, or into a vibration when it belongs to the
 * conversation already open. A push whose "type" is "conversation" is a private message: the
 * sender, the unread counts and a JSON "details" object give its title, text and target
 * conversation. Any other push carries unread and friend-request counts that become a summary
 * line. Each path posts an EventBus event, and preferences then choose vibration and whether to
 * notify. The tap intent for the matching activity is wrapped in a PendingIntent, and the
 * notification is posted under one of two fixed ids, so each push replaces the previous one of its
 * kind.
 */
package es.fenralio.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import de.greenrobot.event.EventBus;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.MyApplication;
import es.fenralio.schoolmates.model2.BoxedOffset;
import es.fenralio.schoolmates.model2.BoxedTotal;
import es.fenralio.schoolmates.main.notification.NotificationActivity;
import es.fenralio.schoolmates.pm.view.PMChatRoomActivity;
import es.fenralio.schoolmates.pm.view.PMHomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {
    private final String tag;
    /**
     * Because notify is always called with one of these two ids, there is at most one general and
     * one private-message notification at a time.
     */
    private final int generalNotificationId = 724665628;
    private final int pmNotificationId = 426579134;
    /**
     * Vibration patterns alternate off and on times starting with off, so this waits 500 ms and
     * then vibrates 500 ms; the repeat index -1 plays it once.
     */
    private final long[] vibratePattern = new long[] {500, 500};

    public MyGcmListenerService() {
        tag = getClass().getSimpleName();
    }

    @Override
    public final void onMessageReceived(String from, Bundle data) {
        // Both guards read values written by GcmUtils. After unregistration the token is "", so
        // late pushes show nothing.
        if (!GcmUtils.isCheckEnabled(this)) {
            return;
        }

        if (!GcmUtils.hasToken(this)) {
            return;
        }

        String msg = "";
        String prefix = "";
        String titleMsg = "Schoolmates";
        String roomName = "";
        Long uid = null;
        boolean oneToOne = false;

        String type = null;
        if (data.containsKey("type")) {
            type = data.getString("type");
        }
        boolean isPmNotification = false;
        Long conversationId = null;
        boolean isPmHomeNotification = false;

        // The match ignores case, and a push without "type" takes the general branch.
        if (type != null && type.equalsIgnoreCase("conversation")) {
            isPmNotification = true;
            String senderName = data.getString("name");
            String uid_str = data.getString("uid");
            // A missing or malformed uid leaves uid null, which later marks the chat as secret.
            if (uid_str != null) {
                try {
                    uid = Long.parseLong(uid_str);
                } catch (NumberFormatException e) {}
            }
            String messageCount_str = data.getString("unread_message_count");
            String conversationCount_str = data.getString("unread_conversation_count");

            long conversationCount = 0;
            // Both counts must be present, and a count that fails to parse stays 0.
            if (messageCount_str != null && conversationCount_str != null) {
                try {
                    conversationCount = Long.parseLong(conversationCount_str);
                } catch (NumberFormatException e) {}

                long messageCount = 0;
                try {
                    messageCount = Long.parseLong(messageCount_str);
                } catch (NumberFormatException e) {}

                // Example: "5" messages from "3" conversations gives the title "5 <messages from>
                // 3 <groups>", and a tap opens PMHomeActivity. If either count is 1 or less, the
                // push is handled as a single conversation.
                if (conversationCount > 1 && messageCount > 1) {
                    isPmHomeNotification = true;
                    titleMsg = messageCount_str + " " + getString(R.string.notification_group_messages_from) + " " + conversationCount_str + " " + getString(R.string.notification_group_groups);
                }
            }

            String details = data.getString("details");
            if (details != null) {
                try {
                    // Malformed JSON leaves msg empty, roomName "" and conversationId null, but
                    // uid and the count title parsed above are kept.
                    JSONObject jObj = new JSONObject(details);
                    roomName = jObj.optString("subject");
                    String msg_str = jObj.optString("message");
                    // optLong yields 0 for a missing key, so after a successful parse
                    // conversationId is never null.
                    conversationId = jObj.optLong("conversation_id");
                    Boolean hasImage = jObj.optBoolean("has_image");

                    Boolean oneToOneFlag = jObj.optBoolean("one_to_one");
                    if (oneToOneFlag != null && oneToOneFlag) {
                        oneToOne = true;
                    } else {
                        oneToOne = false;
                    }

                    if (roomName == null) {
                        roomName = "";
                    }

                    // The sender prefix is added for group chats, and for one-to-one chats only
                    // when more than one conversation is unread. Example: a group message "hi"
                    // with an image becomes "<sender>: [<photo>] hi", and a one-to-one text-only
                    // message stays "hi".
                    if (!oneToOne || conversationCount > 1) {
                        if (senderName != null) {
                            prefix += senderName;
                        } else {
                            prefix += getString(R.string.someone);
                        }
                        prefix += ": ";
                    }

                    if (hasImage != null && hasImage) {
                        prefix += "[" + getString(R.string.notification_photo) + "] ";
                    }

                    if (msg_str != null) {
                        msg = prefix + msg_str;
                    } else {
                        msg = prefix;
                    }
                } catch (JSONException e) {}
            }

            // A grouped summary keeps the counts as title, a single conversation shows its room name
            if (!isPmHomeNotification) {
                titleMsg = roomName;
            }
        } else {
            // Missing or unparsable counts stay 0.
            String msg_str = data.getString("unread_count");
            Long msgCount = 0L;
            if (msg_str != null) {
                try {
                    msgCount = Long.valueOf(msg_str);
                } catch (NumberFormatException e) {}
            }

            String frq_str = data.getString("friend_request_count");
            Long frqCount = 0L;
            if (frq_str != null) {
                try {
                    frqCount = Long.valueOf(frq_str);
                } catch (NumberFormatException e) {}
            }

            // Posted for every non-conversation push, whatever its counts.
            EventBus.getDefault().post(new BoxedTotal(1L));

            // Example: unread_count "3" and friend_request_count "1" give "<you have> 3
            // <notifications> <and> 1 <friend request>". When both are 0, msg stays "" and the
            // notification still posts under the default title.
            boolean hasMsgCount = msgCount != null && msgCount > 0;
            boolean hasFrqCount = frqCount != null && frqCount > 0;
            if (hasMsgCount && hasFrqCount) {
                msg = getString(R.string.noti_you_have) + " " + msgCount + " " + notificationNoun(msgCount) + " " + getString(R.string.noti_and) + " " + frqCount + " " + friendRequestNoun(frqCount);
            } else if (hasMsgCount) {
                msg = getString(R.string.noti_you_have) + " " + msgCount + " " + notificationNoun(msgCount);
            } else if (hasFrqCount) {
                msg = getString(R.string.noti_you_have) + " " + frqCount + " " + friendRequestNoun(frqCount);
            }
        }

        boolean pmVibrate = false, pmEnabled = false;
        if (this != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Both settings default to true when never set.
            pmVibrate = prefs.getBoolean("KEY_PM_NOTIFICATION_VIBRATE", true);
            pmEnabled = prefs.getBoolean("KEY_PM_NOTIFICATION_ENABLE", true);
        }

        Intent resultIntent = null;
        if (isPmNotification) {
            if (conversationId != null) {
                Long userId = AppUtils.getUid(this);
                if (userId != null) {
                    // The group is marked unread only when the signed-in user id is known.
                    FeedMessageCache.markMessageGroupUnread(conversationId, userId);
                }
            }

            // Posted even when conversationId is null, which happens when details is absent or
            // malformed.
            EventBus.getDefault().post(new BoxedOffset(conversationId));

            // When the conversation id equals MyApplication.openConversationId, the only feedback is an
            // optional vibration, and no notification is posted. This vibration ignores
            // KEY_PM_NOTIFICATION_ENABLE.
            if (conversationId != null && MyApplication.openConversationId != null &&
                    conversationId.equals(MyApplication.openConversationId)) {
                if (pmVibrate) {
                    Vibrator v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(vibratePattern, -1);
                }
                return;
            }

            if (isPmHomeNotification) {
                resultIntent = new Intent(this, PMHomeActivity.class);
            } else {
                // A chat is treated as secret exactly when no valid uid came with the push.
                boolean isSecret = uid != null ? false : true;
                if (this != null) {
                    resultIntent = new Intent(this, PMChatRoomActivity.class);
                    if (conversationId != null) {
                        resultIntent.putExtra("KEY_CONVERSATION_ID", conversationId);
                    }
                    resultIntent.putExtra("KEY_ROOM_NAME", roomName);
                    resultIntent.putExtra("KEY_IS_ONE_TO_ONE", oneToOne);
                    if (uid != null) {
                        resultIntent.putExtra("KEY_TARGET_ID", uid);
                    }
                    resultIntent.putExtra("KEY_IS_SECRET", isSecret);
                }
            }
        } else {
            resultIntent = new Intent(this, NotificationActivity.class);
            // An existing NotificationActivity is brought forward instead of being stacked again.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        // Request code 0 makes intents for the same activity share one PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras with those of the newest push. API 31+ needs
        // FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // API 26+ posts only to a channel, and there vibration belongs to the channel: a push that
        // vibrates goes to "schoolmates", any other to "schoolmates_quiet".
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "schoolmates_quiet");
        mBuilder.setContentIntent(pendingIntent);
        // Lollipop and later get the white status-bar icon; older releases get the blue one.
        mBuilder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_status_bar_icon_white : R.drawable.ic_status_bar_icon_blue)
                .setContentTitle(titleMsg)
                .setContentText(msg);

        // Auto-cancel removes the notification when its content intent is tapped.
        mBuilder.setAutoCancel(true);
        int color = getResources().getColor(R.color.blue_500);
        // LED color, 500 ms on and 800 ms off.
        mBuilder.setLights(color, 500, 800);
        mBuilder.setTicker(msg);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A private message vibrates only when it is both enabled and set to vibrate. A general
        // push checks only KEY_NOTIFICATION_VIBRATE, which defaults to true. Without vibration the
        // builder stays on the quiet channel.
        if (isPmNotification) {
            if (pmEnabled && pmVibrate) {
                mBuilder.setVibrate(vibratePattern).setChannelId("schoolmates");
            }
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean vibrate = prefs.getBoolean("KEY_NOTIFICATION_VIBRATE", true);
            if (vibrate) {
                mBuilder.setVibrate(vibratePattern).setChannelId("schoolmates");
            }
        }
        // Both channels are created on every push. Creating a channel that already exists does not
        // reset the settings the user gave it, and setting a pattern on "schoolmates" turns its
        // vibration on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("schoolmates", getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setVibrationPattern(vibratePattern);
            NotificationChannel quiet = new NotificationChannel("schoolmates_quiet", getString(R.string.notification_channel_quiet), NotificationManager.IMPORTANCE_DEFAULT);
            quiet.enableVibration(false);
            mNotifyMgr.createNotificationChannels(java.util.Arrays.asList(channel, quiet));
        }

        // General pushes are always posted; private messages only while KEY_PM_NOTIFICATION_ENABLE
        // is true.
        if (!isPmNotification || (isPmNotification && pmEnabled)) {
            mNotifyMgr.notify(isPmNotification ? pmNotificationId : generalNotificationId, mBuilder.build());
        }
    }

    /**
     * Only counts above 1 get the plural string. The callers pass only positive counts, so 1 gives
     * the singular.
     */
    private String notificationNoun(Long count) {
        String noun ;
        if (count != null && count > 1) {
            noun = getString(R.string.noti_notifications);
        } else {
            noun = getString(R.string.noti_notification);
        }
        return noun ;
    }

    /**
     * Same rule as notificationNoun: plural only above 1.
     */
    private String friendRequestNoun(Long count)
    {
        String noun ;
        if (count != null && count > 1) {
            noun = getString(R.string.noti_friend_requests);
        } else {
            noun = getString(R.string.noti_friend_request);
        }
        return noun;
    }
}
