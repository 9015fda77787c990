/*
 * Carries comment query parameters: a branch id, a top-level flag and a reverse flag. All three
 * are boxed so each can stay null, and each setter returns this instance so calls chain.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.PlaceholderMarker;

public final class CommentQueryParams extends PlaceholderMarker {
  Long branch_id;
  Boolean is_top_level_comment;
  Boolean reverse;

  public final CommentQueryParams setReverse(Boolean reverse) {
    this.reverse = reverse;
    return this;
  }

  public final CommentQueryParams setBranchId(Long branch_id) {
    this.branch_id = branch_id;
    return this;
  }

  public final CommentQueryParams setIsTopLevelComment(Boolean is_top_level) {
    this.is_top_level_comment = is_top_level;
    return this;
  }
}
