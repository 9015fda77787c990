/*
 * Converts a post from the server's JSON into a tree of public fields, either from a raw string or
 * from a parsed object. Nested values are handed to the other parsers in this package: ImageItem
 * for images and video thumbnails, MediaItem for media, Advertisement for the ad block, PostTagSet
 * for tags, and Post itself for the reposted original. Lists of objects skip entries that do not
 * parse, and absent arrays stay null rather than empty.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.JsonOptions;
import es.fenralio.schoolmates.PlaceholderMarker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post extends PlaceholderMarker {

    public Long status;

    public Post original_post;

    public Long uid;

    public Long original_post_id;

    public String avatar_url;  // user avatar

    public Long update_time;

    public Boolean is_owner;  // whether current user is the owner user

    public Long feed_id;

    public String text;

    public Long like_count;

    public Boolean is_like;

    public String visibility;

    public List<ImageItem> img_list;

    public Long comment_count;

    public Long create_time;

    public String post_type;

    public PostTagSet tag_list;  // list of tags of this post

    public Long id;

    public String name;  // user name

    public Long feed_type;

    public String avatar_host;

    public Map<String, Integer> tab_list;

    public String key;

    public Boolean are_friends;

    public List<MediaItem> media_list;

    public String gender;

    public Advertisement advertisement;

    public List<List<ImageItem>> video_thumbnail_list;

    /**
     * Parses a JSON string; on malformed input the stack trace is printed and null is returned
     * instead of throwing.
     */
    public static Post fromJson(final String jsonStr) {
        Post post = null;
        try {
            post = fromJson(new JSONObject(jsonStr));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return post;
    }

    public static Post fromJson(final JSONObject obj) {
        if (obj == null) {
            return null;
        }

        Post post = new Post();
        post.status = JsonOptions.optLong(obj, "status");
        // opt returns JSONObject.NULL for an explicit JSON null, so that case reaches
        // optJSONObject, which yields null, and the recursive call then returns null as well.
        if (obj.opt("original_post") != null) {
            post.original_post = Post.fromJson(obj.optJSONObject("original_post"));
        } else {
            post.original_post = null;
        }
        post.uid = JsonOptions.optLong(obj, "uid");
        post.original_post_id = JsonOptions.optLong(obj, "original_post_id");
        post.avatar_url = JsonOptions.optString(obj, "avatar_url");
        post.update_time = JsonOptions.optLong(obj, "update_time");
        post.is_owner = JsonOptions.optBoolean(obj, "is_owner");
        post.feed_id = JsonOptions.optLong(obj, "feed_id");
        post.text = JsonOptions.optString(obj, "text");
        post.like_count = JsonOptions.optLong(obj, "like_count");
        post.is_like = JsonOptions.optBoolean(obj, "is_like");
        post.visibility = JsonOptions.optString(obj, "visibility");

        // === image list
        JSONArray imgList = obj.optJSONArray("img_list");
        // A missing or non-array img_list leaves the field null, while an empty array gives an
        // empty list; entries that are not objects are dropped, so [{...}, 3] yields one item.
        if (imgList == null) {
            post.img_list = null;
        } else {
            post.img_list = new ArrayList<>();
            ImageItem item;
            int len = imgList.length();
            for (int i = 0; i < len; i++) {
                item = ImageItem.fromJson(imgList.optJSONObject(i));
                if (item != null) {
                    post.img_list.add(item);
                }
            }
        }

        post.comment_count = JsonOptions.optLong(obj, "comment_count");
        post.create_time = JsonOptions.optLong(obj, "create_time");
        post.post_type = JsonOptions.optString(obj, "post_type");
        post.feed_id = JsonOptions.optLong(obj, "feed_id");

        // === tag
        post.tag_list = PostTagSet.fromJson(obj.optJSONObject("tag_list"));
        post.id = JsonOptions.optLong(obj, "id");
        post.name = JsonOptions.optString(obj, "name");
        post.feed_type = JsonOptions.optLong(obj, "feed_type");
        post.avatar_host = JsonOptions.optString(obj, "avatar_host");

        // === tab list
        JSONObject tabList = obj.optJSONObject("tab_list");
        // The map is built only when tab_list is an object with at least one key; otherwise the
        // field is null, never an empty map.
        if (tabList == null || tabList.names() == null || tabList.names().length() <= 0) {
            post.tab_list = null;
        } else {
            final JSONArray jsonKeys = tabList.names();
            int len = jsonKeys.length();
            post.tab_list = new HashMap<>();
            for (int i = 0; i < len; i++) {
                String key = jsonKeys.optString(i);
                // optInt gives 0 for a value that cannot be read as a number, so {"a": 2, "b":
                // "x"} becomes {a=2, b=0}.
                Integer value = tabList.optInt(key);
                post.tab_list.put(key, value);
            }
        }

        post.key = JsonOptions.optString(obj, "key");
        post.are_friends = JsonOptions.optBoolean(obj, "are_friends");

        // === media list
        JSONArray mediaList = obj.optJSONArray("media_list");
        // Same rules as img_list: null when absent, an empty list for an empty array, non-object
        // entries skipped.
        if (mediaList == null) {
            post.media_list = null;
        } else {
            post.media_list = new ArrayList<>();
            MediaItem item;
            int len = mediaList.length();
            for (int i = 0; i < len; i++) {
                item = MediaItem.fromJson(mediaList.optJSONObject(i));
                if (item != null) {
                    post.media_list.add(item);
                }
            }
        }

        post.gender = JsonOptions.optString(obj, "gender");

        // Null when the key is missing or not an object, since Advertisement.fromJson returns null
        // for null input.
        post.advertisement = Advertisement.fromJson(obj.optJSONObject("advertisement"));

        // === video thumbnail list
        JSONArray birdEyeList = obj.optJSONArray("video_thumbnail_list");
        // An array of arrays, one inner list of images per video. Inner values that are not arrays
        // are skipped and groups with no parsable image are dropped, so [[{...}], [], 7] yields a
        // single group and positions need not line up with media_list.
        if (birdEyeList == null) {
            post.video_thumbnail_list = null;
        } else {
            post.video_thumbnail_list = new ArrayList<>();
            JSONArray birdEyeJson;
            ImageItem item;
            List<ImageItem> birdEye;
            int len = birdEyeList.length();
            int birdEyeLen;
            for (int i = 0; i < len; i++) {
                birdEyeJson = birdEyeList.optJSONArray(i);
                if (birdEyeJson == null) {
                    continue;
                }
                birdEye = new ArrayList<>();
                birdEyeLen = birdEyeJson.length();
                for (int j = 0; j < birdEyeLen; j++) {
                    item = ImageItem.fromJson(birdEyeJson.optJSONObject(j));
                    if (item != null) {
                        birdEye.add(item);
                    }
                }
                if (!birdEye.isEmpty()) {
                    post.video_thumbnail_list.add(birdEye);
                }
            }
        }

        return post;
    }
}
