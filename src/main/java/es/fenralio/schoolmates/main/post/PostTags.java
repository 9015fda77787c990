/*
 * Holds the tag lists of a post: the from and to PostTag lists and a Mention list that Gson reads
 * and writes under the JSON key "@". setAtList returns this so it can be chained.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.PlaceholderMarker;

import java.util.ArrayList;

public final class PostTags extends PlaceholderMarker {
    public ArrayList<PostTag> from;
    public ArrayList<PostTag> to;

    @com.google.gson.annotations.SerializedName("@")
    public ArrayList<Mention> at;

    public PostTags(ArrayList<PostTag> from, ArrayList<PostTag> to) {
        this.from = from;
        this.to = to;
    }

    public PostTags(ArrayList<Mention> atList) {
        this.at = atList;
    }

    public final PostTags setAtList(final ArrayList<Mention> atList) {
        this.at = atList;
        return this;
    }
}
