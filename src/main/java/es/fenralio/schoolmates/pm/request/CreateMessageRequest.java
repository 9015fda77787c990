/*
 * Argument object for the create_message RPC, built by MessageRequester.sendMessage through
 * chained setters that each return this. images and medias stay null unless setImagesAndMedia is
 * called, which sendMessage does only when either list is non-empty.
 */
package es.fenralio.schoolmates.pm.request;

import es.fenralio.schoolmates.PlaceholderMarker;
import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.main.post.PostImage;

import java.util.ArrayList;

public final class CreateMessageRequest extends PlaceholderMarker {
   public String app_message_id;
   public ArrayList<PostImage> images;
   private ArrayList<AudioAttachment> medias;

   public final CreateMessageRequest setImagesAndMedia(ArrayList<PostImage> images, ArrayList<AudioAttachment> medias) {
      this.images = images;
      this.medias = medias;
      return this;
   }

   public final CreateMessageRequest setAppMessageId(String app_message_id) {
      this.app_message_id = app_message_id;
      return this;
   }
}
