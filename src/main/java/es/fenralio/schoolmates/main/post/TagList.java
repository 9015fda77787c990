/*
 * Wraps a list of mentions that Gson maps to the "@" key, the same key PostTagSet uses.
 */
package es.fenralio.schoolmates.main.post;

import com.google.gson.annotations.SerializedName;

import es.fenralio.schoolmates.PlaceholderMarker;

import java.util.ArrayList;

public final class TagList extends PlaceholderMarker {
  @SerializedName("@")
  ArrayList<Mention> at;

  public TagList(ArrayList<Mention> at) { this.at = at; }
}
