package es.fenralio.schoolmates.main.feed;

import es.fenralio.schoolmates.PlaceholderMarker;

/**
 * Parameters for the page_public_posts request, holding post type and tab name, set through
 * chainable setters that return the same instance.
 */
public final class PublicPostParams extends PlaceholderMarker {
    public String post_type;
    public String tab;

    public final PublicPostParams attachPostType(String post_type) {
        this.post_type = post_type;
        return this;
    }

    public final PublicPostParams attachTab(String tab) {
        this.tab = tab;
        return this;
    }

}
