/*
 * Holds one search keyword, given at construction, as a PlaceholderMarker subtype.
 */
package es.fenralio.schoolmates.main.setting;

import es.fenralio.schoolmates.PlaceholderMarker;

public final class KeywordQuery extends PlaceholderMarker {
    public String keyword;

    public KeywordQuery(final String keyword) {
        super();
        this.keyword = keyword;
    }
}
