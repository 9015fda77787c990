/*
 * Holds the advertisement block attached to a post and builds it from a JSON object, reading each
 * field through JsonOptions by its JSON key. Post.fromJson calls it for the "advertisement" key.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.JsonOptions;
import es.fenralio.schoolmates.PlaceholderMarker;

import org.json.JSONObject;

public final class Advertisement extends PlaceholderMarker {
    public Long status;
    public Integer comment_enabled;
    public Integer like_enabled;
    public Long post_id;
    public Long company_id;
    public String bar_color;

    /**
     * Returns null for a null object, so a post without an advertisement object keeps a null
     * field.
     */
    public static Advertisement fromJson(final JSONObject obj) {
        if (obj == null) return null;
        Advertisement ret = new Advertisement();
        ret.status = JsonOptions.optLong(obj, "status");
        ret.comment_enabled = JsonOptions.optInteger(obj, "comment_enabled");
        ret.like_enabled = JsonOptions.optInteger(obj, "like_enabled");
        ret.post_id = JsonOptions.optLong(obj, "post_id");
        ret.company_id = JsonOptions.optLong(obj, "company_id");
        ret.bar_color = JsonOptions.optString(obj, "bar_color");
        return ret;
    }
}
