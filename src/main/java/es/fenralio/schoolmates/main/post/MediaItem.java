/*
 * Describes one media entry of a post, such as its owner, target, content type, host and URL,
 * parsed from a JSON object one key at a time through JsonOptions. Post.fromJson builds its
 * media_list from these.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.JsonOptions;
import es.fenralio.schoolmates.PlaceholderMarker;

import org.json.JSONObject;

public class MediaItem extends PlaceholderMarker {

    public Integer status;

    public Long update_time;

    public String media_host;

    public Long media_id;

    public Long uid;

    public Long target_id;

    public Long create_time;

    public String content_type;

    public Integer media_type;

    public String media_url;

    /**
     * Returns null for a null object, which lets Post.fromJson skip array entries that are not
     * JSON objects.
     */
    public static MediaItem fromJson(final JSONObject obj) {
        if (obj == null) return null;
        MediaItem ret = new MediaItem();
        ret.status = JsonOptions.optInteger(obj, "status");
        ret.update_time = JsonOptions.optLong(obj, "update_time");
        ret.media_host = JsonOptions.optString(obj, "media_host");
        ret.media_id = JsonOptions.optLong(obj, "media_id");
        ret.uid = JsonOptions.optLong(obj, "uid");
        ret.target_id = JsonOptions.optLong(obj, "target_id");
        ret.create_time = JsonOptions.optLong(obj, "create_time");
        ret.content_type = JsonOptions.optString(obj, "content_type");
        ret.media_type = JsonOptions.optInteger(obj, "media_type");
        ret.media_url = JsonOptions.optString(obj, "media_url");
        return ret;
    }
}
