/*
 * Refers to a post image by its numeric id alone, held as a primitive long.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.PlaceholderMarker;

public final class PostImage extends PlaceholderMarker {
  public long img_id;
  public PostImage(long img_id) { this.img_id = img_id; }
}
