package es.fenralio.schoolmates.model2;

import es.fenralio.schoolmates.main.post.Post;

public final class PostPosition {

    public final Post post;
    /**
     * What changed the post: 1 a like toggled, 2 a comment added, 3 the post loaded. The post is
     * final, but source may be changed after construction.
     */
    public       int  source;

    public PostPosition (final Post post, final int source) {

        this.post = post;
        this.source = source;
    }

}
