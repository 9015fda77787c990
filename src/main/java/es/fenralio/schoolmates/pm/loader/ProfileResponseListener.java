/*
 * Parses one page of a user list reply into UserInfo objects and reports them to the
 * ProfileLoader's listener, together with whether the last page has been reached. It shares the
 * loader's listener and loading flag, and it clears the flag after every response whatever the
 * outcome.
 */
package es.fenralio.schoolmates.pm.loader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

public final class ProfileResponseListener implements ResponseListener {
   final ProfileLoader loader;
   final Long page;

   public ProfileResponseListener(ProfileLoader loader, Long page) {
      this.loader = loader;
      this.page = page;
   }

   @Override
   public final void onResponse(HttpResponse response, JSONObject json) {
      boolean handled = true;
      // Success needs result true and an array at body index 0; a result given as a JSON object
      // counts as failure.
      if(response != null && json != null && json.optJSONObject("result") == null && json.optBoolean("result")
            && json.optJSONArray("body") != null && json.optJSONArray("body").optJSONArray(0) != null) {
         JSONArray body = json.optJSONArray("body");
         JSONArray items = body.optJSONArray(0);
         // The total sits at body index 1; without a second element it stays 0, so any page counts
         // as the last.
         long total = 0L;
         if(body.length() >= 2) {
            total = body.optLong(1);
         }

         ArrayList<UserInfo> users = new ArrayList<>();

         for(int index = 0; index < items.length(); ++index) {
            UserInfo user = UserInfo.fromJson(items.optJSONObject(index));
            if(user != null) {
               users.add(user);
            }
         }

         // For example, with total 25, page 2 gives 20 < 25, so there is more to load, and page 3
         // gives 30 >= 25, so loading is done.
         if(this.loader.listener != null) {
            // all pages loaded once page * 10 reaches the reported total
            this.loader.listener.onUsersLoaded(users, 10L * this.page >= total);
         }
      } else {
         handled = false;
      }

      // Only failures trigger onPageLoadFailed. loading is cleared either way.
      if(!handled && this.loader.listener != null) {
         this.loader.listener.onPageLoadFailed();
      }

      this.loader.loading = false;
   }
}
