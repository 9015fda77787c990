package es.fenralio.schoolmates.model2;

import es.fenralio.schoolmates.main.post.Post;

public final class PostPosition {

    public final Post post;
    /**
     * The post is final, but position may be changed after construction.
     */
    public       int  position;

    public PostPosition (final Post post, final int position) {

        this.post = post;
        this.position = position;
    }

}
