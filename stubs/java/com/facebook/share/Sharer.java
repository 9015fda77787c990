/*
 * Stand-in for com.facebook.share.Sharer of the Facebook SDK (not available here).
 */
package com.facebook.share;

public interface Sharer {
    final class Result {
        public Result(String postId) {
        }
    }
}
