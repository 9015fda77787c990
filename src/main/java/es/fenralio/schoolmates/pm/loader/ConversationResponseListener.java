/*
 * Turns a server reply into a ConversationBase with Gson and reports it to the listener in the
 * shared ListenerHolder, passing back unchanged the id given at construction. Success needs
 * response and json present, result true and a body Gson can read; anything else goes to
 * onRequestFailed. The listener is read when the reply arrives, and a null listener drops the
 * outcome.
 */
package es.fenralio.schoolmates.pm.loader;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.fenralio.schoolmates.pm.conversation.ConversationBase;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import org.json.JSONObject;

public final class ConversationResponseListener implements ResponseListener {
   final ListenerHolder holder;
   final long id;

   public ConversationResponseListener(ListenerHolder holder, long id) {
      this.holder = holder;
      this.id = id;
   }

   @Override
   public final void onResponse(HttpResponse response, JSONObject json) {
      ConversationBase conversation;
      boolean parsed;
      if(response != null && json != null && json.optBoolean("result")) {
         JSONObject body = json.optJSONObject("body");
         Gson gson = new Gson();

         try {
            // A JsonSyntaxException turns into the failure path, so no partly read conversation is
            // passed on.
            conversation = gson.fromJson(body.toString(), ConversationBase.class);
            parsed = true;
         } catch (JsonSyntaxException ex) {
            conversation = null;
            parsed = false;
         }
      } else {
         conversation = null;
         parsed = false;
      }

      if(this.holder.listener != null) {
         if(parsed) {
            this.holder.listener.onConversationCreated(conversation, this.id);
         } else {
            // Every failure, including an unparsable body, goes to onRequestFailed with the raw
            // response and JSON.
            this.holder.listener.onRequestFailed(response, json);
         }
      }
   }
}
