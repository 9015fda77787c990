/*
 * Plain data holder for a comment on a post, with its author, text, images, media, tags and
 * counters; it has no parser of its own.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.PlaceholderMarker;

import java.util.List;

public class Comment extends PlaceholderMarker {

    public Long id;

    public Long post_id;

    public Long uid;

    public String name;

    public String avatar_url;

    public String avatar_host;

    public Boolean is_owner;

    public String text;

    public List<ImageItem> img_list;

    public PostTagSet tag_list;

    public Long like_count;

    public Boolean is_like;

    public String comment_type;

    public Long branch_comment_count;

    public Long create_time;

    /**
     * Replies nest as the same type, so each preview entry can carry its own preview list.
     */
    public List<Comment> branch_comment_preview;

    public Boolean is_post_owner;

    public List<MediaItem> media_list;

    public List<List<ImageItem>> video_thumbnail_list;
}
