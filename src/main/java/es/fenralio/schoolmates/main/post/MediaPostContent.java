/*
 * Groups the media of a post: images, audio attachments and video thumbnails, plus an optional tag
 * list of mentions. The three-list constructor leaves tag_list null. The four-list one always
 * wraps the mentions in a new TagList, even when mentions is null. Lists are kept by reference.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.PlaceholderMarker;
import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.video.model.VideoMedia;

import java.util.ArrayList;

public final class MediaPostContent extends PlaceholderMarker {
  ArrayList<PostImage> images;
  ArrayList<AudioAttachment> medias;
  TagList tag_list;
  ArrayList<VideoMedia> video_thumbnails;

  public MediaPostContent(ArrayList<PostImage> images,
                   ArrayList<AudioAttachment> medias,
                   ArrayList<VideoMedia> video_thumbnails) {
    this.images = images;
    this.medias = medias;
    this.video_thumbnails = video_thumbnails;
  }

  public MediaPostContent(ArrayList<PostImage> images,
                   ArrayList<AudioAttachment> medias,
                   ArrayList<Mention> mentions,
                   ArrayList<VideoMedia> video_thumbnails) {
    this.images = images;
    this.medias = medias;
    this.video_thumbnails = video_thumbnails;
    this.tag_list = new TagList(mentions);
  }
}
