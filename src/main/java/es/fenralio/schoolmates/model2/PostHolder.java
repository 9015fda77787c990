/*
 * Holds a nullable Post in a public field that callers may reassign after construction.
 */
package es.fenralio.schoolmates.model2;

import android.support.annotation.Nullable;

import es.fenralio.schoolmates.main.post.Post;

public final class PostHolder {

    @Nullable
    public Post post;

    public PostHolder (@Nullable final Post post) {

        this.post = post;
    }

}
