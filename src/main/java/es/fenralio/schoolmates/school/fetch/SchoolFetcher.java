/*
 * Holds the context, the student-list callback and a loading flag that StudentPageCallback clears
 * after handling a response; the page size is fixed at ten.
 */
package es.fenralio.schoolmates.school.fetch;

import android.content.Context;

import es.fenralio.schoolmates.school.callback.StudentListCallback;

public final class SchoolFetcher {

    public final Context context;
    private final int pageSize = 10;
    public final StudentListCallback callback;
    public boolean loading = false;

    public SchoolFetcher(Context context,
                         StudentListCallback callback) {
        this.context = context;
        this.callback = callback;
    }
}
