/*
 * Holds the filter for a comment query, a branch id and a top-level flag, each boxed so it can
 * stay null and set through setters that return this instance for chaining.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.PlaceholderMarker;

public final class CommentQuery extends PlaceholderMarker {
  Long branch_id;
  Boolean is_top_level_comment;

  public final CommentQuery setBranchId(Long branch_id) {
    this.branch_id = branch_id;
    return this;
  }

  public final CommentQuery setIsTopLevelComment(Boolean is_top_level) {
    this.is_top_level_comment = is_top_level;
    return this;
  }
}
