/*
 * Wraps the server's RPC calls for user info, conversations, account deletion and blocking. The
 * request methods build an HttpRequestTask, attach a ResponseListener that checks for a response,
 * a non-null JSON result and a true "result" flag before reading "body", and then start the task
 * with an RpcRequest that names the remote method and carries positional arguments. Outcomes reach
 * the caller only through listener or callback objects, and every one of them is null-checked
 * before use. Conversation paging shares the static isFetchingConversations flag across calls and
 * fetches one page per request, recursing until a short page arrives.
 */
package es.fenralio.schoolmates;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.fenralio.R;
import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.base.DialogHost;
import es.fenralio.schoolmates.main.listener.ActionListener;
import es.fenralio.schoolmates.main.listener.Lifecycle;
import es.fenralio.schoolmates.main.listener.PmListener;
import es.fenralio.schoolmates.main.listener.ProfileListener;
import es.fenralio.schoolmates.main.post.PostImage;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.pm.callback.MessageBatchListener;
import es.fenralio.schoolmates.pm.callback.UserSelectListener;
import es.fenralio.schoolmates.pm.conversation.Conversation;
import es.fenralio.schoolmates.pm.conversation.ConversationBase;
import es.fenralio.schoolmates.pm.request.ImagesMediaRequest;
import es.fenralio.schoolmates.utils.ActionCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SchoolmatesApi {

    /**
     * Set when a paging run starts and cleared only when its last response is handled; while set,
     * it blocks a new run from page 1 but not the follow-up pages of the current run.
     */
    public static boolean isFetchingConversations = false;

    /**
     * With no network connection the listener fails at once and no request is sent. Otherwise
     * onProfileLoaded fires only when the result flag is true, body is a JSON object and
     * UserInfo.fromJson returns non-null; every other outcome falls through to onFail.
     */
    public static void fetchUserInfo(final Context context, final ProfileListener listener) {
        if (AppUtils.isNetworkConnected(context, false)) {
            // Passes no start listener, unlike the calls below that show a progress dialog when
            // the request begins.
            final HttpRequestTask getUserInfo = new HttpRequestTask(context, false, null);

            getUserInfo.listener = new ResponseListener() {
                @Override
                public void onResponse(HttpResponse response, JSONObject result) {
                    if (response != null &&
                        result != null &&
                        result.optBoolean("result")) {

                        final JSONObject body = result.optJSONObject("body");

                        if (body != null) {
                            final UserInfo userInfo = UserInfo.fromJson(body);
                            if (userInfo != null) {
                                if (listener != null) {
                                    listener.onProfileLoaded(userInfo);
                                }
                                // Returning here skips the shared onFail call below, which each
                                // failed check above reaches.
                                return;
                            }
                        }
                    }
                    if (listener != null) {
                        listener.onFail();
                    }
                }
            };
            getUserInfo.execute(new RpcRequest("get_user_info"));
        } else {
            if (listener != null) {
                listener.onFail();
            }
        }
    }

    /**
     * Sends create_conversation to one recipient. A parsed ConversationBase goes to
     * onConversationLoaded; a failed request, a missing body or a body Gson cannot parse calls
     * onRefresh instead of an error callback.
     */
    public static void createConversation(final Context context,
                                          final long uid,
                                          final String message,
                                          final ArrayList<PostImage> images,
                                          final ArrayList<AudioAttachment> audios,
                                          final PmListener listener) {
        final HttpRequestTask createRequest = new HttpRequestTask(context, false, null);

        createRequest.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject result) {
                if (response != null &&
                    result != null &&
                    result.optBoolean("result") &&
                    result.optJSONObject("body") != null) {

                    final JSONObject body = result.optJSONObject("body");
                    final Gson gson = new Gson();

                    try {
                        // Gson maps the body's JSON text onto ConversationBase; a
                        // JsonSyntaxException is caught so control reaches onRefresh.
                        final ConversationBase newConversation = gson
                                .fromJson(body.toString(), ConversationBase.class);
                        if (listener != null) {
                            listener.onConversationLoaded(newConversation);
                        }
                        return;
                    } catch (JsonSyntaxException e) {
                    }
                }
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        };
        // The first argument is a list of uids; this method always sends exactly one.
        final ArrayList<Long> uidSend = new ArrayList<>();
        uidSend.add(uid);
        RpcRequest request;

        // Either non-empty list selects the media form of the request; null and empty lists count
        // the same and give a plain request.
        if ((images != null && !images.isEmpty()) || (audios != null && !audios.isEmpty())) {
            final ImagesMediaRequest mediaRequest = new ImagesMediaRequest().setImagesAndMedia(images, audios);

            request = new RpcRequest("create_conversation", mediaRequest);
        } else {
            request = new RpcRequest("create_conversation");
        }
        // Arguments are positional: uid list, then null, then the message, in the same order for
        // both request forms.
        request.addToArgs(uidSend)
                .addToArgs(null)
                .addToArgs(message);

        createRequest.start(request);
    }

    /**
     * Asks the server for a linked Facebook user while a progress dialog is shown, then maps the
     * answer to lifecycle calls. Nothing beyond hiding the dialog happens when lifecycle is null.
     */
    public static void fetchFacebookUser(final Context context,
                                         final Lifecycle lifecycle,
                                         final DialogHost dialogHost) {
        // The start listener shows the dialog when the request begins; it needs both dialogHost
        // and context, because the message text comes from a string resource.
        final HttpRequestTask connectFbUser = new HttpRequestTask(context, false,
                new RequestStartListener() {
                    @Override
                    public void onStart() {
                        if (dialogHost != null && context != null) {
                            dialogHost.showProgress(
                                    context.getString(R.string.getting_user_info) + "...",
                                    false);
                        }
                    }
                });

        connectFbUser.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject result) {
                // Hidden before any outcome is examined, so the dialog closes on success, failure
                // and a null lifecycle alike.
                if (dialogHost != null) {
                    dialogHost.hideProgress();
                }
                if (lifecycle != null) {
                    if (response != null &&
                        result != null &&
                        result.optBoolean("result")) {

                        // Example: result true with a body holding fb_uid calls start(); result
                        // true with body missing or not an object calls stop(); result true with a
                        // body lacking fb_uid, or result false, calls reset().
                        final JSONObject body = result.optJSONObject("body");
                        if (body == null) {
                            if (lifecycle != null) {
                                lifecycle.stop();
                            }
                            return;
                        }
                        if (body.has("fb_uid")) {
                            if (lifecycle != null) {
                                lifecycle.start();
                            }
                            return;
                        }
                    }
                    if (lifecycle != null) {
                        lifecycle.reset();
                    }
                }
            }
        };
        connectFbUser.start(new RpcRequest("get_facebook_user"));
    }

    /**
     * Deletes the account with the given credentials. Success calls onSuccess and any failure
     * calls onFailure, always after the progress dialog is hidden.
     */
    public static void deleteUser(final Context context, final String username,
                                  final String password, final ActionListener actionListener,
                                  final DialogHost dialogHost) {

        final HttpRequestTask deleteAccount = new HttpRequestTask(context, false,
                new RequestStartListener() {
                    @Override
                    public void onStart() {
                        if (dialogHost != null && context != null) {
                            dialogHost.showProgress(
                                    context.getString(R.string.deleting_account) + "...",
                                    false);
                        }
                    }
                });

        deleteAccount.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject result) {
                // Hiding comes first so the listener never runs while the dialog is still up.
                if (dialogHost != null) {
                    dialogHost.hideProgress();
                }
                if (response != null &&
                    result != null &&
                    result.optBoolean("result")) {

                    if (actionListener != null) {
                        actionListener.onSuccess();
                    }
                } else {
                    if (actionListener != null) {
                        actionListener.onFailure();
                    }
                }
            }
        };
        // delete_user takes username, then password, in that order.
        deleteAccount.execute(new RpcRequest("delete_user")
                .addToArgs(username)
                .addToArgs(password));
    }

    /**
     * Follows the same flow as deleteUser, with the same progress message and callbacks; only the
     * RPC name differs, delete_facebook_user, still sent with username then password.
     */
    public static void deleteFacebookUser(final Context context, final String username,
                                          final String password, final ActionListener actionListener,
                                          final DialogHost dialogHost) {
        final HttpRequestTask deleteFacebookAccount = new HttpRequestTask(context, false,
                new RequestStartListener() {
                    @Override
                    public void onStart() {
                        if (dialogHost != null && context != null) {
                            dialogHost.showProgress(
                                    context.getString(R.string.deleting_account) + "...",
                                    false);
                        }
                    }
                });

        deleteFacebookAccount.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject result) {
                if (dialogHost != null) {
                    dialogHost.hideProgress();
                }
                if (response != null &&
                    result != null &&
                    result.optBoolean("result")) {

                    if (actionListener != null) {
                        actionListener.onSuccess();
                    }
                } else {
                    if (actionListener != null) {
                        actionListener.onFailure();
                    }
                }
            }
        };
        deleteFacebookAccount.execute(new RpcRequest("delete_facebook_user")
                .addToArgs(username)
                .addToArgs(password));
    }

    /**
     * Success with a parsable Conversation calls onConversationFetched. A missing body, a parse error or
     * a failed request all call onConversationFetchFailed.
     */
    public static void fetchConversation(final Context context, final long conversationId,
                                         final UserSelectListener listener) {
        final HttpRequestTask getConversation = new HttpRequestTask(context, false, null);

        getConversation.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject result) {
                if (response != null &&
                    result != null &&
                    result.optBoolean("result")) {

                    final JSONObject body = result.optJSONObject("body");
                    if (body != null) {
                        final Gson gson = new Gson();

                        try {
                            // Unlike createConversation, a null parse result also counts as
                            // failure and falls through to onConversationFetchFailed.
                            final Conversation conversation = gson.
                                    fromJson(body.toString(), Conversation.class);
                            if (conversation != null) {
                                if (listener != null) {
                                    listener.onConversationFetched(conversation);
                                }
                                return;
                            }
                        } catch (JsonSyntaxException e) {
                        }
                    }
                }
                if (listener != null) {
                    listener.onConversationFetchFailed();
                }
            }
        };
        // get_conversation takes the conversation id as its only argument.
        final RpcRequest request = new RpcRequest("get_conversation")
                .addToArgs(conversationId);

        getConversation.execute(request);
    }

    /**
     * Starts a paging run at page 1 with a fresh empty list that gathers conversations from every
     * page; it does nothing if a run is already in progress.
     */
    public static void fetchUserConversations(final Context context,
                                              final MessageBatchListener listener) {
        fetchConversationsPage(context, listener, 1, new ArrayList<Conversation>());
    }

    /**
     * Fetches one page of up to 50 and appends its conversations to the list passed in, then
     * either requests the next page with that same list or ends the run. The guard rejects only
     * page numbers of 1 or less while a run is active, so the recursive calls for page 2 onward
     * pass even though the flag is still set.
     */
    public static void fetchConversationsPage(final Context context,
                                              final MessageBatchListener listener,
                                              final int page,
                                              final ArrayList<Conversation> conversations) {
        if (isFetchingConversations && page <= 1) {
            return;
        }
        isFetchingConversations = true;

        final HttpRequestTask getConvos = new HttpRequestTask(context, false, null);

        getConvos.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject result) {
                boolean success = false;
                int convoCount = 0;

                if (response != null &&
                    result != null &&
                    result.optBoolean("result")) {

                    // The conversations sit in the first element of the body array, so the
                    // expected shape is a result flag with a body like [[{...},{...}]]; a missing
                    // body or a first element that is not an array counts as failure.
                    final JSONArray body = result.optJSONArray("body");
                    final JSONArray convos = body != null ? body.optJSONArray(0) : null;
                    convoCount = convos != null ? convos.length() : 0;
                    // Success depends only on that inner array existing; an empty array still
                    // succeeds, with convoCount 0.
                    success = convos != null;
                    final Gson gson = new Gson();
                    JSONObject current;

                    for (int i = 0; i < convoCount; i++) {
                        current = convos.optJSONObject(i);

                        try {
                            // An entry Gson rejects is skipped, but it still counts toward
                            // convoCount, which alone decides whether another page is fetched.
                            final Conversation conversation = gson.fromJson(current.toString(),
                                    Conversation.class);
                            conversations.add(conversation);
                        } catch (JsonSyntaxException e) {
                        }
                    }
                }
                // a full page may be followed by more, so fetch the next one
                if (success && convoCount >= 50) {
                    // Example: page 1 returns 50 entries, so page 2 is requested with the same
                    // list; if page 2 returns 12, the run ends and the listener receives all 62,
                    // less any entries that failed to parse.
                    fetchConversationsPage(context, listener, page + 1, conversations);
                } else {
                    // The flag is cleared before the listener runs, so a listener may start a new
                    // run from page 1 at once. A failure on any page, even after earlier pages
                    // succeeded, reports onConversationsFetchFailed and the gathered list is not
                    // delivered.
                    isFetchingConversations = false;
                    if (listener != null) {
                        if (success) {
                            listener.onConversationsFetched(conversations);
                        } else {
                            listener.onConversationsFetchFailed();
                        }
                    }
                }
            }
        };
        // Arguments are the page number, then the page size 50; the continue check above compares
        // against the same 50, so a smaller page size here would end every run after page 1.
        final RpcRequest request = new RpcRequest("page_user_conversations")
                .addToArgs(page)
                .addToArgs(50);

        getConvos.start(request);
    }

    /**
     * Returns without calling the callback when context is null or there is no network. Otherwise
     * onSuccess or onFailure reports the outcome.
     */
    public static void blockUser(final Context context, final long userToBlock,
                                 final ActionCallback callback) {

        if (context == null || !AppUtils.checkNetwork(context) ) {
            return;
        }

        final HttpRequestTask blockRequest = new HttpRequestTask(context, false, null);

        blockRequest.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject result) {
                // Success needs only the true result flag; any body is ignored.
                boolean isSuccess = false;

                if (response != null &&
                    result != null &&
                    result.optBoolean("result")) {

                    isSuccess = true;
                }
                if (callback != null) {
                    if (isSuccess) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            }
        };
        // block_user takes the target user id as its only argument, boxed as a Long.
        blockRequest.start(new RpcRequest("block_user")
                .addToArgs(Long.valueOf(userToBlock)));
    }

    /**
     * Mirrors blockUser, including the return with no callback when context is null or
     * checkNetwork is false; it sends unblock_user with the user id and reports only the result
     * flag through the callback.
     */
    public static void unblockUser(final Context context, final long userToUnblock,
                                   final ActionCallback callback) {

        if (context == null || !AppUtils.checkNetwork(context) ) {
            return;
        }

        final HttpRequestTask unblockRequest = new HttpRequestTask(context, false, null);

        unblockRequest.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject result) {
                boolean isSuccess = false;

                if (response != null &&
                    result != null &&
                    result.optBoolean("result")) {

                    isSuccess = true;
                }
                if (callback != null) {
                    if (isSuccess) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            }
        };
        unblockRequest.start(new RpcRequest("unblock_user")
                .addToArgs(Long.valueOf(userToUnblock)));
    }
}
