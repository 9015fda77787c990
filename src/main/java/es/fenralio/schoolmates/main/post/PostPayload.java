/*
 * Bundles a post's text, PostTags, images, audio attachments and video thumbnails in one object,
 * set entirely by its constructor. Unlike PostDraft, its tag list is a PostTags rather than a
 * TagList, and its lists are kept by reference.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.PlaceholderMarker;
import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.video.model.VideoMedia;

import java.util.ArrayList;

public final class PostPayload extends PlaceholderMarker {
  String text;
  PostTags tag_list;
    ArrayList<PostImage> img_list;
    ArrayList<AudioAttachment> media_list;
    private ArrayList<VideoMedia> video_thumbnail_list;

    public PostPayload(String text, PostTags tag_list, ArrayList<PostImage> img_list, ArrayList<AudioAttachment> media_list,
                       ArrayList<VideoMedia> video_thumbnails) {
    this.text = text;
    this.tag_list = tag_list;
    this.img_list = img_list;
    this.media_list = media_list;
        this.video_thumbnail_list = video_thumbnails;
  }
}
