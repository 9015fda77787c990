/*
 * Marks a mentioned user by uid and a start and end position, built from JSON or restored from a
 * Parcel. All three fields are boxed, so each can hold null.
 */
package es.fenralio.schoolmates.main.post;

import android.os.Parcel;
import android.os.Parcelable;

import es.fenralio.schoolmates.JsonOptions;
import es.fenralio.schoolmates.PlaceholderMarker;

import org.json.JSONObject;

public final class Mention extends PlaceholderMarker implements Parcelable {
  public Long uid;
  public Integer start;
  public Integer end;
  public Mention(Long uid, Integer start, Integer end) {
    this.uid = uid;
    this.start = start;
    this.end = end;
  }

  /**
   * Reads in the order writeToParcel writes: uid, then start and end, each as a nullable value.
   * Change both methods together or the fields shift.
   */
  protected Mention(Parcel in) {
    uid = (Long) in.readValue(Long.class.getClassLoader());
    start = (Integer) in.readValue(Integer.class.getClassLoader());
    end = (Integer) in.readValue(Integer.class.getClassLoader());
  }

  /**
   * Returns null for a null object, which lets PostTagSet skip array entries that are not objects.
   */
  public static Mention fromJson(JSONObject o) {
    if (o == null) return null;
    return new Mention(
        JsonOptions.optLong(o, "uid"),
        JsonOptions.optInteger(o, "start"),
        JsonOptions.optInteger(o, "end"));
  }

  public static final Parcelable.Creator<Mention> CREATOR =
      new Parcelable.Creator<Mention>() {
        public Mention createFromParcel(Parcel in) {
          return new Mention(in);
        }

        public Mention[] newArray(int size) {
          return new Mention[size];
        }
      };

  /**
   * No field holds a file descriptor, so no content flags are reported.
   */
  public int describeContents() {
    return 0;
  }

  /**
   * The order must match the Parcel constructor. writeValue tags each value with its type, so a
   * null field survives the round trip as null.
   */
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(uid);
    out.writeValue(start);
    out.writeValue(end);
  }
}
