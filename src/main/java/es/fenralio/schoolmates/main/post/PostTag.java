/*
 * Pairs a tag id with a description. fromJson returns null for a null object, which PostTagSet
 * uses to drop entries that are not objects.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.JsonOptions;
import es.fenralio.schoolmates.PlaceholderMarker;

import org.json.JSONObject;

public final class PostTag extends PlaceholderMarker{
  public String id;
  public String desc;
  public PostTag(String id, String desc) {
    this.id = id;
    this.desc = desc;
  }

  public static PostTag fromJson(JSONObject o) {
    if (o == null)
      return null;
    return new PostTag(
        JsonOptions.optString(o, "id"),
        JsonOptions.optString(o, "desc"));
  }
}
