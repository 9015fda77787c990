/*
 * Holds one record of image fields (ids, url, pixel size, timestamps, status codes) as public
 * boxed fields that the static fromJson fills from a JSONObject, one JsonOptions helper call per
 * key. Because the fields are Long and Integer rather than primitives, a helper that yields null
 * for a key leaves that field null instead of zero.
 */
package es.fenralio.schoolmates.main.profile;

import es.fenralio.schoolmates.JsonOptions;
import es.fenralio.schoolmates.PlaceholderMarker;

import org.json.JSONObject;

public class PostCommentImage extends PlaceholderMarker {

    public Long img_id;
    public Long comment_id;
    public Long post_id;
    public Long create_time;
    public Long zt;

    public String img_url;
    public Integer img_height;
    public Integer img_width;

    public Long status;
    public Long update_time;
    public Long target_id;
    public Long type;

    /**
     * Fills the given instance in place. Every field is overwritten with whatever the JsonOptions
     * opt call returns for its key.
     */
    public static void fromJson(PostCommentImage postCommentImage, JSONObject json) {

        // The target object is written in place rather than a new one being returned, so a caller
        // that reuses an instance gets earlier values replaced field by field, never merged;
        // postCommentImage is dereferenced directly and must not be null.
        postCommentImage.img_id = JsonOptions.optLong(json, "img_id");
        postCommentImage.comment_id = JsonOptions.optLong(json, "comment_id");
        postCommentImage.post_id = JsonOptions.optLong(json, "post_id");
        postCommentImage.create_time = JsonOptions.optLong(json, "create_time");
        postCommentImage.zt = JsonOptions.optLong(json, "zt");
        
        postCommentImage.img_url = JsonOptions.optString(json, "img_url");
        postCommentImage.img_height = JsonOptions.optInteger(json, "img_height");
        postCommentImage.img_width = JsonOptions.optInteger(json, "img_width");
        
        postCommentImage.status = JsonOptions.optLong(json, "status");
        postCommentImage.update_time = JsonOptions.optLong(json, "update_time");
        postCommentImage.target_id = JsonOptions.optLong(json, "target_id");
        postCommentImage.type = JsonOptions.optLong(json, "type");
    }
}
