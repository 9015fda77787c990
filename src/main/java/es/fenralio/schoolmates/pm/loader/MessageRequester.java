/*
 * Issues three message RPCs for a conversation (first page, messages relative to an offset id, and
 * sending) through HttpRequestTask, and turns each JSON reply into Message and ImageItem objects
 * for the MessageListListener. Each method builds its own task, attaches an anonymous
 * ResponseListener and then starts the task, so results arrive only through that callback. The two
 * loaders parse items the same way and differ only in where the array sits inside body and which
 * callbacks they call. When the context is null, no request is made and no callback fires.
 */
package es.fenralio.schoolmates.pm.loader;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.fenralio.dao.Message;
import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.main.post.ImageItem;
import es.fenralio.schoolmates.main.post.PostImage;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.pm.MessageHelper;
import es.fenralio.schoolmates.pm.callback.MessageListListener;
import es.fenralio.schoolmates.pm.request.CreateMessageRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageRequester {
   /**
    * Limit sent with offset_message, so one loadOffsetMessages call asks for at most this many
    * messages.
    */
   private final int offsetLimit = 100;
   /**
    * Page size sent with page_messages; loadPage always asks for page 1 with this size.
    */
   private final int pageSize = 10;
   private final Context context;
   final MessageListListener listener;
   /**
    * Cleared by loadPage's callback; loadOffsetMessages and sendMessage leave it unchanged, and
    * nothing in this class sets it to true.
    */
   boolean loading = false;

   public MessageRequester(Context context, MessageListListener listener) {
      this.context = context;
      this.listener = listener;
   }

   /**
    * Each request method checks this first and returns without doing anything when the context is
    * null, so the listener gets no callback in that case.
    */
   private boolean hasContext() {
      return this.context != null;
   }

   /**
    * Requests page 1 of 10 messages for conversationId. A successful response with a message array goes
    * to onFirstPageLoaded; anything else goes to onFirstPageFailed with the raw response.
    */
   public final void loadPage(long conversationId) {
      if(this.hasContext()) {
         HttpRequestTask task = new HttpRequestTask(this.context, false, null);
         task.listener = new ResponseListener() {
            @Override
            public final void onResponse(HttpResponse response, JSONObject json) {
               // images collects every image of every message on the page in one flat list, in
               // message order, while each Message keeps only its own ids as a string.
               ArrayList<Message> messages = new ArrayList<>();
               ArrayList<ImageItem> images = new ArrayList<>();
               boolean parsed = false;
               // If any check on this path fails, parsed stays false and the raw response and json
               // go to onFirstPageFailed.
               if(response != null && json != null && json.optBoolean("result")) {
                  JSONArray body = json.optJSONArray("body");
                  if(body != null) {
                     // The message array is the first element of body. If that element is not an
                     // array, the result goes through onFirstPageFailed.
                     JSONArray items = body.optJSONArray(0);
                     if(items != null) {
                        int count = items.length();
                        // One Gson instance per reply, reused for every item and image.
                        Gson gson = new Gson();
                        for(int index = 0; index < count; ++index) {
                           // Elements that are not JSON objects are skipped without notice.
                           JSONObject item = items.optJSONObject(index);
                           if(item != null) {
                              try {
                                 // Gson fills the fields it can map, and the nested user details
                                 // are copied onto the message by hand below; a
                                 // JsonSyntaxException drops only this item.
                                 Message message = gson.fromJson(item.toString(), Message.class);
                                 JSONObject user = item.optJSONObject("user");
                                 if(user != null) {
                                    message.setName(user.optString("name"));
                                    message.setIs_current_user(user.optBoolean("is_current_user"));
                                    message.setAvatar_host(user.optString("avatar_host"));
                                    message.setAvatar_url(user.optString("avatar_url"));
                                 }

                                 JSONArray imageList = item.optJSONArray("img_list");
                                 // Ids are joined with commas and no spaces, so images with img_id
                                 // 5 and 9 give "5,9"; an image Gson cannot parse is left out with
                                 // no extra comma, and the string stays empty when img_list is
                                 // missing or empty.
                                 String imageIds = "";
                                 if(imageList != null && imageList.length() > 0) {
                                    for(int imageIndex = 0; imageIndex < imageList.length(); ++imageIndex) {
                                       JSONObject imageJson = imageList.optJSONObject(imageIndex);

                                       try {
                                          ImageItem image = gson.fromJson(imageJson.toString(), ImageItem.class);
                                          images.add(image);
                                          if(!imageIds.isEmpty()) {
                                             imageIds = imageIds + ",";
                                          }
                                          imageIds = imageIds + image.img_id;
                                       } catch (JsonSyntaxException ex) {
                                          ;
                                       }
                                    }
                                 }

                                 // media_list is stored as its raw JSON text, or null when absent,
                                 // and every parsed message is marked synced with status 3 before
                                 // it is added.
                                 message.setImages(imageIds);
                                 JSONArray mediaList = item.optJSONArray("media_list");
                                 message.setMedias(mediaList != null ? mediaList.toString() : null);
                                 message.setSynced(true);
                                 message.setStatus(3);
                                 messages.add(message);
                              } catch (JsonSyntaxException ex) {
                                 ;
                              }
                           }
                        }

                        // Set even when every item was skipped, so an empty list still reaches
                        // onFirstPageLoaded rather than the failure path.
                        parsed = true;
                     }
                  }
               }

               if(MessageRequester.this.listener != null) {
                  if(parsed) {
                     MessageRequester.this.listener.onFirstPageLoaded(messages, images);
                  } else {
                     MessageRequester.this.listener.onFirstPageFailed(response, json);
                  }
               }

               // Runs on success and on failure, and also when there is no listener.
               MessageRequester.this.loading = false;
            }
         };
         // Arguments in order: conversation id, page 1, page size 10.
         task.start((new RpcRequest("page_messages")).addToArgs(conversationId).addToArgs(1).addToArgs(this.pageSize));
      }

   }

   /**
    * Loads up to 100 messages for conversationId relative to offsetId. Unlike loadPage, body itself is
    * the message array, and failures go to onNewerMessagesFailed.
    */
   public final void loadOffsetMessages(long conversationId, long offsetId) {
      if(this.hasContext()) {
         HttpRequestTask task = new HttpRequestTask(this.context, false, null);
         task.listener = new ResponseListener() {
            @Override
            public final void onResponse(HttpResponse response, JSONObject json) {
               // Items are parsed exactly as in loadPage, so a change to the per-item parsing
               // belongs in both places.
               ArrayList<Message> messages = new ArrayList<>();
               ArrayList<ImageItem> images = new ArrayList<>();
               boolean parsed = false;
               if(response != null && json != null && json.optBoolean("result")) {
                  JSONArray body = json.optJSONArray("body");
                  if(body != null) {
                     int count = body.length();
                     Gson gson = new Gson();

                     for(int index = 0; index < count; ++index) {
                        JSONObject item = body.optJSONObject(index);
                        if(item != null) {
                           try {
                              Message message = gson.fromJson(item.toString(), Message.class);
                              JSONObject user = item.optJSONObject("user");
                              if(user != null) {
                                 message.setName(user.optString("name"));
                                 message.setIs_current_user(user.optBoolean("is_current_user"));
                                 message.setAvatar_host(user.optString("avatar_host"));
                                 message.setAvatar_url(user.optString("avatar_url"));
                              }

                              JSONArray imageList = item.optJSONArray("img_list");
                              String imageIds = "";
                              if(imageList != null && imageList.length() > 0) {
                                 for(int imageIndex = 0; imageIndex < imageList.length(); ++imageIndex) {
                                    JSONObject imageJson = imageList.optJSONObject(imageIndex);

                                    try {
                                       ImageItem image = gson.fromJson(imageJson.toString(), ImageItem.class);
                                       images.add(image);
                                       if(!imageIds.isEmpty()) {
                                          imageIds = imageIds + ",";
                                       }
                                       imageIds = imageIds + image.img_id;
                                    } catch (JsonSyntaxException ex) {
                                       ;
                                    }
                                 }
                              }

                              message.setImages(imageIds);
                              JSONArray mediaList = item.optJSONArray("media_list");
                              message.setMedias(mediaList != null ? mediaList.toString() : null);
                              message.setSynced(true);
                              message.setStatus(3);
                              messages.add(message);
                           } catch (JsonSyntaxException ex) {
                              ;
                           }
                        }
                     }

                     // Set as soon as body is an array, even if every element was skipped.
                     parsed = true;
                  }
               }

               if(MessageRequester.this.listener != null) {
                  if(parsed) {
                     // The second argument is true whenever the parsed list is empty: an empty
                     // body and a body whose three items all fail Gson both pass true.
                     MessageRequester.this.listener.onNewerMessagesLoaded(messages, messages.isEmpty(), images);
                  } else {
                     // Unlike onFirstPageFailed, this passes no response or json, and loading is
                     // not touched on either path.
                     MessageRequester.this.listener.onNewerMessagesFailed();
                  }
               }

            }
         };
         // Arguments in order: conversation id, offset message id, limit 100.
         task.start((new RpcRequest("offset_message")).addToArgs(conversationId).addToArgs(offsetId).addToArgs(this.offsetLimit));
      }

   }

   /**
    * Sends text to conversationId. appMessageId is always sent. Images and media are attached only when
    * at least one of the two lists is non-empty.
    */
   public final void sendMessage(long conversationId, String text, ArrayList<PostImage> images, ArrayList<AudioAttachment> medias, String appMessageId) {
      if(this.hasContext()) {
         HttpRequestTask task = new HttpRequestTask(this.context, false, null);
         task.listener = new ResponseListener() {
            @Override
            public final void onResponse(HttpResponse response, JSONObject json) {
               // Handed to MessageHelper.fillMessageFromJson with the body; it stays empty when
               // fromJson throws, because the helper is then never called.
               ArrayList<ImageItem> sentImages = new ArrayList<>();
               JSONObject body;
               Message message;
               boolean parsed;
               // The assignment inside the condition reads body only after result is known to be
               // true, and a body that is not an object counts as failure.
               if(response != null && json != null && json.optBoolean("result")
                     && (body = json.optJSONObject("body")) != null) {
                  Gson gson = new Gson();
                  // A JsonSyntaxException still leaves parsed true: if fromJson throws,
                  // onMessageSent gets a null message, and if fillMessageFromJson throws, it gets
                  // the message Gson filled without the helper's remaining work.
                  message = null;
                  try {
                     message = gson.fromJson(body.toString(), Message.class);
                     MessageHelper.fillMessageFromJson(gson, message, body, sentImages);
                  } catch (JsonSyntaxException ex) {
                     ;
                  }
                  parsed = true;
               } else {
                  parsed = false;
                  message = null;
               }

               if(MessageRequester.this.listener != null) {
                  if(parsed) {
                     // On this path the third argument is always false.
                     MessageRequester.this.listener.onMessageSent(message, sentImages, false);
                  } else {
                     MessageRequester.this.listener.onMessageSendFailed();
                  }
               }
            }
         };
         RpcRequest request;
         // && binds tighter than ||, so this means images non-empty or medias non-empty: with
         // images empty and one media item, both lists are attached, the empty one included.
         if(images != null && !images.isEmpty() || medias != null && !medias.isEmpty()) {
            request = new RpcRequest("create_message", (new CreateMessageRequest()).setImagesAndMedia(images, medias).setAppMessageId(appMessageId));
         } else {
            request = new RpcRequest("create_message", (new CreateMessageRequest()).setAppMessageId(appMessageId));
         }

         // Conversation id and text follow the request object as positional arguments.
         request.addToArgs(conversationId).addToArgs(text);
         task.start(request);
      }

   }
}
