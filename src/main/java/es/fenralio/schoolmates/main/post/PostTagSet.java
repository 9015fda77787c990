/*
 * Parses the to, from and @ arrays of a JSON object into lists of PostTag and Mention. A missing
 * array leaves its list null. A present array gives a list, possibly empty, so callers must tell
 * the two apart.
 */
package es.fenralio.schoolmates.main.post;

import com.google.gson.annotations.SerializedName;

import es.fenralio.schoolmates.PlaceholderMarker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PostTagSet extends PlaceholderMarker {
  public List<PostTag> to;
  public List<PostTag> from;

  /**
   * Gson maps this list to the "@" key, the same key fromJson reads by hand.
   */
  @SerializedName("@")
  public List<Mention> at;

  public static PostTagSet fromJson(JSONObject o) {
    if (o == null)
      return null;
    PostTagSet tags = new PostTagSet();
    JSONArray array_to = o.optJSONArray("to");
    if (array_to == null)
      tags.to = null;
    else {
      tags.to = new ArrayList<>();
      for (int i = 0, n = array_to.length(); i < n; ++i) {
        // optJSONObject gives null for an entry that is not an object, so fromJson returns null
        // and the entry is skipped. An array of three entries with one number among them yields
        // two tags.
        PostTag tag = PostTag.fromJson(array_to.optJSONObject(i));
        if (tag != null)
          tags.to.add(tag);
      }
    }
    JSONArray array_from = o.optJSONArray("from");
    if (array_from == null)
      tags.from = null;
    else {
      tags.from = new ArrayList<>();
      for (int i = 0, n = array_from.length(); i < n; ++i) {
        PostTag tag = PostTag.fromJson(array_from.optJSONObject(i));
        if (tag != null)
          tags.from.add(tag);
      }
    }
    JSONArray mentions = o.optJSONArray("@");
    if (mentions == null)
      tags.at = null;
    else {
      tags.at = new ArrayList<>();
      for (int i = 0, n = mentions.length(); i < n; ++i) {
        Mention mention = Mention.fromJson(mentions.optJSONObject(i));
        if (mention != null)
          tags.at.add(mention);
      }
    }
    return tags;
  }
}
