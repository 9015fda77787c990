/*
 * Holds an images list and a media list that one chained setter assigns together, like
 * CreateMessageRequest but without an app message id; both stay null until set.
 */
package es.fenralio.schoolmates.pm.request;

import es.fenralio.schoolmates.PlaceholderMarker;
import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.main.post.PostImage;

import java.util.ArrayList;

public final class ImagesMediaRequest extends PlaceholderMarker {
   public ArrayList<PostImage> images;
   private ArrayList<AudioAttachment> medias;

   public final ImagesMediaRequest setImagesAndMedia(ArrayList<PostImage> images, ArrayList<AudioAttachment> medias) {
      this.images = images;
      this.medias = medias;
      return this;
   }
}
