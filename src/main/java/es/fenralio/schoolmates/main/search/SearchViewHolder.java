/*
 * Row holder type for user search results, adding nothing to UserViewHolder.
 */
package es.fenralio.schoolmates.main.search;

import es.fenralio.schoolmates.main.UserViewHolder;

public final class SearchViewHolder extends UserViewHolder {
}
