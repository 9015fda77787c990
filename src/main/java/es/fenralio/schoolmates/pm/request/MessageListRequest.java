/*
 * Argument object with an exclude_ids list and an unread flag, set through chained setters; both
 * stay null until set, because the Boolean is boxed.
 */
package es.fenralio.schoolmates.pm.request;

import es.fenralio.schoolmates.PlaceholderMarker;

import java.util.ArrayList;

public final class MessageListRequest extends PlaceholderMarker {
   public ArrayList<Long> exclude_ids;
   public Boolean unread;

   public final MessageListRequest setUnread(Boolean unread) {
      this.unread = unread;
      return this;
   }

   public final MessageListRequest setExcludeIds(ArrayList<Long> exclude_ids) {
      this.exclude_ids = exclude_ids;
      return this;
   }
}
