/*
 * Binds a message cursor to chat bubbles, inflating a self or other layout by comparing the row's
 * uid with currentUid. bindView fills in text, retry state and sender names, fetching unknown or
 * day-old senders through IdListener callbacks tracked in pendingUserIds. It also binds images and
 * media, and a date header shown when a message follows the previous row by more than two minutes.
 * Selection uses checkedStates and the selecting flag; the LoadingStateListener hears when
 * selection starts and ends. Several helpers move the cursor to the previous row to compare
 * values.
 */
package es.fenralio.schoolmates.pm.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.fenralio.R;
import es.fenralio.dao.User;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DateFormats;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.listener.IdListener;
import es.fenralio.schoolmates.main.post.MediaItem;
import es.fenralio.schoolmates.pm.callback.LoadingStateListener;
import es.fenralio.schoolmates.pm.callback.MessageSelectionListener;
import es.fenralio.schoolmates.pm.callback.TitleUpdateListener;
import es.fenralio.schoolmates.pm.chat.ChatItem;
import es.fenralio.schoolmates.utils.TextLinkifier;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageListAdapter extends CursorAdapter implements IdListener, MessageSelectionListener {

    /**
     * View type values must stay within 0 to getViewTypeCount() - 1, which is 2 here.
     */
    private final int selfViewType = 0;
    private final int otherViewType = 1;
    /**
     * Keyed by message id; toggling deletes unchecked ids, so only true entries remain.
     */
    public LongSparseArray<Boolean> checkedStates;
    public boolean selecting;
    private final boolean isOneToOne;
    private final boolean isSecret;
    private final GalleryActivity gallery;
    /**
     * Both calendars are reused on every bind and set to GMT.
     */
    private final Calendar msgCalendar;
    private final Calendar prevCalendar;
    private long currentUid;
    private ArrayList<Long> pendingUserIds;
    private LoadingStateListener selectionListener;
    private TitleUpdateListener retryListener;
    private Gson gson;

    public MessageListAdapter(GalleryActivity gallery, Cursor cursor, long currentUid, boolean isSecret, boolean isOneToOne,
                              LoadingStateListener selectionListener, TitleUpdateListener retryListener
    ) {
        super(gallery, cursor, false);
        checkedStates = new LongSparseArray<Boolean>();
        this.pendingUserIds = new ArrayList<Long>();
        gson = new Gson();
        this.gallery = gallery;
        this.currentUid = currentUid;
        this.isSecret = isSecret;
        this.isOneToOne = isOneToOne;
        this.selectionListener = selectionListener;
        this.retryListener = retryListener;


        this.msgCalendar = Calendar.getInstance();
        msgCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.prevCalendar = Calendar.getInstance();
        prevCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public final int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // getItem moves the shared cursor to the position and returns it.
        return isSelfMessage(cursor) ? selfViewType : otherViewType;
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        // Uses the same test as getItemViewType, so recycled views always match their row's
        // layout.
        if (isSelfMessage(cursor)) {
            view = LayoutInflater.from(context).inflate(R.layout.item_message_self, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_message_other, parent, false);
        }
        view.setTag(new ChatItem(view));

        return view;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        ChatItem chatItem = (ChatItem) view.getTag();
        boolean isSelfMessage = isSelfMessage(cursor);
        if (isSelfMessage) {
            String msg = getMessageText(cursor);
            if (msg != null && !msg.isEmpty()) {
                chatItem.messageView.setVisibility(View.VISIBLE);
                msg = msg == null ? "" : msg;
                TextLinkifier.setLinkedText(context, chatItem.messageView, msg);
            } else {
                chatItem.messageView.setVisibility(View.GONE);
            }
            // Retry is shown only when the status holds 1 (failed); NULL counts as false.
            boolean failed = !cursor.isNull(FeedMessageCache.columnStatus) ? cursor.getInt(FeedMessageCache.columnStatus) == 1 : false;
            String appMessageId = !cursor.isNull(FeedMessageCache.columnAppMessageId) ? cursor.getString(FeedMessageCache.columnAppMessageId) : null;
            // appMessageId stays null when the column is NULL.
            ChatItem.updateRetryView(retryListener, chatItem, failed, appMessageId);
        } else {
            String name = null;
            Long senderUid = null;
            // A row without a uid cannot be looked up, so the name stored in the row is shown.
            if (!cursor.isNull(FeedMessageCache.columnUid)) senderUid = cursor.getLong(FeedMessageCache.columnUid);
            if (senderUid == null) {
                name = getSenderName(cursor);
                chatItem.bindSender(context, isSecret, isOneToOne, name, getMessageText(cursor), isNewSender(cursor));
            } else {
                User u = FeedMessageCache.getUser(senderUid);
                if (u == null) {
                    name = getSenderName(cursor);
                    chatItem.bindSender(context, isSecret, isOneToOne, name, getMessageText(cursor), isNewSender(cursor));
                    // Requests the sender once; onAdd rebinds when the user arrives, and until
                    // then the row's stored name is shown.
                    if (!pendingUserIds.contains(senderUid)) {
                        AppUtils.updateUserInfo(context, senderUid, this);
                    }
                } else {
                    name = u.getName();
                    chatItem.bindSender(context, isSecret, isOneToOne, name, getMessageText(cursor), isNewSender(cursor));
                    // Refreshes a cached sender older than one day (86,400,000 ms) unless a
                    // request is already pending.
                    if (!pendingUserIds.contains(senderUid) && System.currentTimeMillis() - u.getLast_check() > 1000 * 60 * 60 * 24) {
                        AppUtils.updateUserInfo(context, senderUid, this);
                    }
                }
            }
        }
        Long messageId = null;
        // A NULL id stays null, and updateSelectedState then shows the bubble as unchecked.
        if (!cursor.isNull(FeedMessageCache.columnId)) messageId = cursor.getLong(FeedMessageCache.columnId);
        View.OnLongClickListener onLongClickListener = ChatItem.createLongClickListener(chatItem, this, messageId);
        View.OnClickListener onClickListener = ChatItem.createClickListener(chatItem, this, messageId);
        chatItem.bubbleView.setOnLongClickListener(onLongClickListener);
        chatItem.bubbleView.setOnClickListener(onClickListener);
        chatItem.messageView.setOnLongClickListener(onLongClickListener);
        chatItem.messageView.setOnClickListener(onClickListener);

        updateSelectedState(messageId, chatItem);

        chatItem.bindImages(gallery, FeedMessageCache.getImagesByIds(getImageIds(cursor)));
        // Without a gallery, bindMedia receives only nulls.
        if (gallery != null) {
            chatItem.bindMedia(gallery, gallery.audioPlayer, getAttachments(cursor),
                    !cursor.isNull(FeedMessageCache.columnPendingAudio) ? cursor.getString(FeedMessageCache.columnPendingAudio) : null);
        } else {
            chatItem.bindMedia(null, null, null, null);
        }
        // The column holds seconds; multiplying by 1000 gives milliseconds, so 1,000 s becomes
        // 1,000,000 ms.
        long create_time = cursor.getLong(FeedMessageCache.columnCreateTime) * 1000;
        boolean showDate = false;
        // The first row always shows the date. Later rows compare against the previous row's time
        // after the cursor is moved back one step.
        if (cursor.getPosition() - 1 >= 0) {
            if (!cursor.moveToPrevious()) {
                showDate = true;
            } else {
                long prevCreateTime = cursor.getLong(FeedMessageCache.columnCreateTime) * 1000;
                msgCalendar.setTimeInMillis(create_time);
                prevCalendar.setTimeInMillis(prevCreateTime);
                // The gap must exceed 120,000 ms: a message 121 s after the previous one shows the
                // date, one exactly 120 s later does not.
                if (create_time - prevCreateTime > 1000 * 60 * 2) {
                    showDate = true;
                }
            }
        } else {
            showDate = true;
        }

        if (showDate) {
            msgCalendar.setTimeInMillis(create_time);
            String createDateText = DateFormats.minuteFormat.format(msgCalendar.getTime());
            chatItem.dateView.setVisibility(View.VISIBLE);
            chatItem.dateView.setText(createDateText);
            // The date view's selected state follows isSecret.
            chatItem.dateView.setSelected(isSecret);
        } else {
            chatItem.dateView.setVisibility(View.GONE);
        }
    }

    /**
     * Compares this row's uid with the previous row's and moves the cursor back to its position
     * afterwards. The first row always counts as a new sender.
     */
    private static boolean isNewSender(Cursor cursor) {
        boolean newSender = true;
        int currentPos = cursor.getPosition();
        if (currentPos - 1 >= 0) {
            Long senderUid = cursor.getLong(FeedMessageCache.columnUid);
            if (!cursor.moveToPrevious()) {
                newSender = true;
            } else {
                Long prevSenderUid = cursor.getLong(FeedMessageCache.columnUid);
                cursor.moveToPosition(currentPos);
                if (senderUid == null || prevSenderUid == null) {
                    newSender = true;
                } else if (!prevSenderUid.equals(senderUid)) {
                    newSender = true;
                } else {
                    newSender = false;
                }
            }
        }
        return newSender;
    }

    private static String getSenderName(Cursor cursor) {
        return !cursor.isNull(FeedMessageCache.columnName) ? cursor.getString(FeedMessageCache.columnName) : null;
    }

    private static String getMessageText(Cursor cursor) {
        return !cursor.isNull(FeedMessageCache.columnMessage) ? cursor.getString(FeedMessageCache.columnMessage) : null;
    }

    private static ArrayList<Long> getImageIds(Cursor cursor) {
        ArrayList<Long> imageIds = new ArrayList<Long>();
        if (!cursor.isNull(FeedMessageCache.columnImages)) {
            String imageIdsStr = cursor.getString(FeedMessageCache.columnImages);
            if (imageIdsStr != null) {
                // Each comma-separated piece is parsed on its own, and pieces that fail are
                // dropped, so "5,,9" gives 5 and 9.
                for (String idStr : imageIdsStr.split(",")) {
                    try {
                        Long id = Long.parseLong(idStr);
                        imageIds.add(id);
                    } catch (NumberFormatException exc) {
                        //ignore
                    }
                }
            }
        }
        return imageIds;
    }

    /**
     * Builds MediaItems from the JSON array text. Non-object entries are skipped, and invalid JSON
     * is logged and yields the items gathered so far.
     */
    private ArrayList<MediaItem> getAttachments(Cursor cursor) {
        ArrayList<MediaItem> attachments = new ArrayList<MediaItem>();
        if (!cursor.isNull(FeedMessageCache.columnMedias)) {
            String attachmentsStr = cursor.getString(FeedMessageCache.columnMedias);
            try {
                JSONArray array = new JSONArray(attachmentsStr);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    if (obj != null && gson != null) {
                        final MediaItem item = gson.fromJson(obj.toString(), MediaItem.class);
                        attachments.add(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return attachments;
    }

    private boolean isSelfMessage(Cursor cursor) {
        Long cursorUid = null;
        if (!cursor.isNull(FeedMessageCache.columnUid)) {
            cursorUid = cursor.getLong(FeedMessageCache.columnUid);
        }
        // Rows with a NULL uid always count as another user's message.
        return cursorUid != null && currentUid == cursorUid;
    }

    @Override
    public final void onSelect(long uid) {
        if (pendingUserIds != null) {
            pendingUserIds.add(uid);
        }
    }

    @Override
    public final void onAdd(long uid) {
        if (pendingUserIds != null) {
            pendingUserIds.remove(uid);
        }
        // Rebinds the visible rows so they show the newly cached sender name.
        notifyDataSetChanged();
    }

    @Override
    public final void onRemove(long uid) {
        if (pendingUserIds != null) {
            pendingUserIds.remove(uid);
        }
    }

    /**
     * Leaves selection mode, unchecks everything and tells the listener selection has ended.
     */
    public final void clearSelection() {
        checkedStates.clear();
        selecting = false;
        if (selectionListener != null) {
            selectionListener.onSelectionEnded();
        }
    }

    private void updateSelectedState(Long serverId, ChatItem chatItem) {
        boolean checked = false;
        if (serverId != null) {
            // Ids not in the map read as unchecked.
            checked = checkedStates.get(serverId, Boolean.FALSE);
        }
        chatItem.bubbleView.setSelected(checked);
    }

    @Override
    public final boolean isSelectionEnabled() {
        return selecting;
    }

    @Override
    public final void onMessageSelected(long serverId, ChatItem chatItem) {
        this.onMessageToggled(serverId, chatItem);
        if (selectionListener != null) {
            selectionListener.onSelectionStarted();
        }
    }

    @Override
    public final void onMessageToggled(long serverId, ChatItem chatItem) {
        Long id = serverId;
        selecting = true;
        if (id != null) {
            boolean oldValue = checkedStates.get(id, Boolean.FALSE);
            boolean newValue = !oldValue;
            // An id that was checked is deleted; an unchecked id is stored with newValue,
            // which is true.
            if (oldValue) {
                checkedStates.delete(id);
            } else {
                checkedStates.put(id, newValue);
            }
        }
        // Updates only this bubble's selected state without rebinding the whole list.
        updateSelectedState(serverId, chatItem);
    }
}
