/*
 * Opens the chat room named by a notification's conversation_id when the notification is tapped.
 * onClick marks the notification checked, stores the conversation id and starts runStep, which
 * moves through Step codes that share this object's fields. The steps find the user id first, then
 * the conversation's subject and flags, either from the local cache or from the server.
 * Synchronous steps pass to the next step inside the loop. Steps that call the server end the
 * loop, and their callbacks call runStep again with the next step. The last step passes the
 * collected values to PMChatRoomPresenter.start.
 */
package es.fenralio.schoolmates.main.listener;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import es.fenralio.R;
import es.fenralio.dao.MessageGroup;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.SchoolmatesApi;
import es.fenralio.schoolmates.main.notification.NotificationItem;
import es.fenralio.schoolmates.main.notification.NotificationStatusUpdater;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.pm.MessageHelper;
import es.fenralio.schoolmates.pm.callback.UserSelectListener;
import es.fenralio.schoolmates.pm.conversation.Conversation;
import es.fenralio.schoolmates.pm.presenter.PMChatRoomPresenter;

public final class ChatOpener implements View.OnClickListener {
    /**
     * These fields carry state from one step to the next, including across asynchronous callbacks.
     * Each onClick overwrites conversationId before a new run starts.
     */
    private long conversationId;
    private final Context context;
    private long userId;
    private final NotificationItem notification;
    private String subject;
    private boolean isSecret;
    private boolean isOneToOne;
    private boolean isAdmin = false;
    private Long ownerUid = null;

    public ChatOpener(Context context, NotificationItem notification) {
        this.context = context;
        this.notification = notification;
    }

    @Override
    public final void onClick(View view) {
        if (notification != null && notification.nid != null && context instanceof Activity) {
            NotificationStatusUpdater.markAsChecked((Activity) context, notification);
        }
        // Without a conversation_id there is nothing to open, so a warning toast is shown instead
        // of running the steps.
        if (notification != null && notification.details != null && notification.details.conversation_id != null) {
            conversationId = notification.details.conversation_id;
            runStep(Step.STEP_RESOLVE_UID);
        } else {
            AppUtils.showToast(context, R.string.warn_no_chat_group_info);
        }
    }

    // Resolves the user and the conversation step by step, then opens the chat room.
    public final void runStep(int step) {
        // The loop goes on only while a case ends in continue, and any case that ends in break
        // reaches the return below. For example, with a saved uid and a cached group the order is
        // STEP_RESOLVE_UID (2), STEP_LOAD_LOCAL_GROUP (1), STEP_OPEN_CHAT (5), all in one call.
        // With no saved uid the call stops after STEP_FETCH_PROFILE (3), and the callback resumes
        // at 1.
        while (true) {
            switch (step) {
                case Step.STEP_RESOLVE_UID:
                    Long uid = AppUtils.getUid(context);
                    if (uid != null) {
                        userId = uid;
                        step = Step.STEP_LOAD_LOCAL_GROUP;
                    } else {
                        step = Step.STEP_FETCH_PROFILE;
                    }
                    continue;
                case Step.STEP_FETCH_PROFILE:
                    // Asks the server for user info. The uid is saved so later clicks take the
                    // cached path. On failure the chain stops with a toast.
                    SchoolmatesApi.fetchUserInfo(context, new ProfileListener() {
                        @Override
                        public final void onProfileLoaded(UserInfo userInfo) {
                            userId = userInfo.uid;
                            AppUtils.saveUid(context, userInfo.uid);
                            runStep(Step.STEP_LOAD_LOCAL_GROUP);
                        }

                        @Override
                        public final void onFail() {
                            AppUtils.showToast(context, R.string.warn_cannot_get_user_info);
                        }
                    });
                    // The profile callback resumes the chain, so this call ends here.
                    break;
                case Step.STEP_LOAD_LOCAL_GROUP:
                    // The cache lookup uses both the conversation id and the current user's id,
                    // which is why the uid has to be resolved first.
                    MessageGroup conversation = FeedMessageCache.getMessageGroup(conversationId, userId);
                    if (conversation != null) {
                        subject = conversation.getSubject();
                        isSecret = PostTypeUtils.isAnonymous(conversation.getConversation_type());
                        // isOneToOne needs both owner uids to be set.
                        isOneToOne = conversation.getOwner_uid() != null && conversation.getOwner_uid2() != null;
                        step = Step.STEP_OPEN_CHAT;
                    } else {
                        step = Step.STEP_FETCH_REMOTE_GROUP;
                    }
                    continue;
                case Step.STEP_FETCH_REMOTE_GROUP:
                    // When checkNetwork returns false, no request is made and the chain ends at
                    // this step.
                    if (AppUtils.checkNetwork(context)) {
                        SchoolmatesApi.fetchConversation(context, conversationId, new UserSelectListener() {
                            @Override
                            public final void onConversationFetched(Conversation chosen) {
                                // Caching the conversation lets the next click find it locally.
                                FeedMessageCache.saveConversation(chosen, userId, null);
                                subject = chosen.getSubject();
                                isSecret = PostTypeUtils.isAnonymous(chosen.getConversation_type());
                                // Server conversations use uid and uid2, where cached groups use
                                // owner_uid and owner_uid2. A chat counts as one-to-one only when
                                // both are set.
                                isOneToOne = chosen.getUid() != null && chosen.getUid2() != null;
                                // isAdmin and ownerUid are assigned only on this remote path.
                                isAdmin = MessageHelper.isGroupOwner(userId, chosen);
                                ownerUid = chosen.getUid();
                                runStep(Step.STEP_OPEN_CHAT);
                            }

                            @Override
                            public final void onConversationFetchFailed() {
                                AppUtils.showToast(context, R.string.warn_cannot_found_chat_group);
                            }
                        });
                    }
                    break;
                case Step.STEP_OPEN_CHAT:
                    PMChatRoomPresenter.start(context, conversationId, subject, isSecret, isOneToOne, isAdmin, ownerUid);
                    break;
                // An unknown step code does nothing and returns.
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Step codes. Numeric order differs from run order, which begins at STEP_RESOLVE_UID. values
     * returns a copy so callers cannot change the array.
     */
    static final class Step {
        public static final int STEP_LOAD_LOCAL_GROUP = 1;
        public static final int STEP_RESOLVE_UID = 2;
        public static final int STEP_FETCH_PROFILE = 3;
        public static final int STEP_FETCH_REMOTE_GROUP = 4;
        public static final int STEP_OPEN_CHAT = 5;
        /**
         * Lists the codes in numeric order, not in run order.
         */
        private final static int[] steps = new int[]{STEP_LOAD_LOCAL_GROUP, STEP_RESOLVE_UID, STEP_FETCH_PROFILE, STEP_FETCH_REMOTE_GROUP, STEP_OPEN_CHAT};

        public static int[] values() {
            return steps.clone();
        }

        protected Step() {
        }
    }
}
