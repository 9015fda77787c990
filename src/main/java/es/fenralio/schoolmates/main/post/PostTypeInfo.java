/*
 * Wraps a single post type string, set through the constructor and left public.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.PlaceholderMarker;

public final class PostTypeInfo extends PlaceholderMarker {
  public String post_type;
  public PostTypeInfo(String post_type) { this.post_type = post_type; }
}
