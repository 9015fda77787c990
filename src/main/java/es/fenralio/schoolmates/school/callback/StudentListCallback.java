/*
 * Three view-state hooks for paged student loading: loading, a received page of students, and
 * retry.
 */
package es.fenralio.schoolmates.school.callback;

import es.fenralio.schoolmates.school.SchoolUserData;

import java.util.ArrayList;

public interface StudentListCallback {

    public void showLoading();
    public void showList(ArrayList<SchoolUserData> list);
    public void showRetry();
}
