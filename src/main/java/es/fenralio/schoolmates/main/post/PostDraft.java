/*
 * Holds a post being composed: its text, its image, audio and video thumbnail lists, and an
 * optional TagList of mentions. The four-argument constructor leaves tag_list null. The
 * five-argument one always creates a TagList around the given mentions, null or not. Lists are
 * stored by reference, not copied.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.PlaceholderMarker;
import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.video.model.VideoMedia;

import java.util.ArrayList;

public final class PostDraft extends PlaceholderMarker {
  private String text;
  TagList tag_list;
  private ArrayList<PostImage> img_list;
  private ArrayList<AudioAttachment> media_list;
  ArrayList<VideoMedia> video_thumbnail_list;

  public PostDraft(String text,
                    ArrayList<PostImage> img_list,
                    ArrayList<AudioAttachment> media_list,
                    ArrayList<VideoMedia> video_thumbnails) {
    this.text = text;
    this.img_list = img_list;
    this.media_list = media_list;
    this.video_thumbnail_list = video_thumbnails;
  }

  public PostDraft(String text,
      ArrayList<PostImage> img_list,
      ArrayList<AudioAttachment> media_list,
      ArrayList<Mention> mentions,
      ArrayList<VideoMedia> video_thumbnails) {
    this.text = text;
    this.img_list = img_list;
    this.media_list = media_list;
    this.video_thumbnail_list = video_thumbnails;
    this.tag_list = new TagList(mentions);
  }
}
