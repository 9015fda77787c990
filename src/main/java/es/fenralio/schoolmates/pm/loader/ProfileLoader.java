/*
 * Holds the listener and loading flag that ProfileResponseListener uses: it reports users or a
 * failure to the listener and clears loading after each response.
 */
package es.fenralio.schoolmates.pm.loader;

import android.content.Context;

import es.fenralio.schoolmates.pm.callback.RoomListListener;

public final class ProfileLoader {
   private final int pageSize = 10;
   private final Context context;
   public final RoomListListener listener;
   public boolean loading = false;

   public ProfileLoader(Context context, RoomListListener listener) {
      this.context = context;
      this.listener = listener;
   }
}
