/*
 * Pairs an Android Context with a RequestResultListener; ConversationResponseListener reads the
 * listener when a reply arrives and notifies nobody when it is null.
 */
package es.fenralio.schoolmates.pm.loader;

import android.content.Context;

import es.fenralio.schoolmates.pm.callback.RequestResultListener;

public final class ListenerHolder {
   public final Context context;
   final RequestResultListener listener;

   public ListenerHolder(Context context, RequestResultListener listener) {
      this.context = context;
      this.listener = listener;
   }
}
