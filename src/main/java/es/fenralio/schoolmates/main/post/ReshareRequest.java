/*
 * Carries what a reshare sends: the id of the post being reshared, its PostTags, and the image,
 * audio and video thumbnail lists, all set by the one constructor. The post id is boxed, so it may
 * be null.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.PlaceholderMarker;
import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.video.model.VideoMedia;

import java.util.ArrayList;

public final class ReshareRequest extends PlaceholderMarker {
  PostTags tag_list;
  ArrayList<PostImage> images;
  Long original_post_id;
  ArrayList<AudioAttachment> medias;
  ArrayList<VideoMedia> video_thumbnails;
  public ReshareRequest(PostTags tag_list, ArrayList<PostImage> images, Long original_post_id,
                 ArrayList<AudioAttachment> medias, ArrayList<VideoMedia> video_thumbnails) {
    this.tag_list = tag_list;
    this.images = images;
    this.original_post_id = original_post_id;
    this.medias = medias;
    this.video_thumbnails = video_thumbnails;
  }
}
