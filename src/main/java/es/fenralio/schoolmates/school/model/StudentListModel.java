/*
 * Mutable paging state: the students loaded so far and the next page to request, starting at 1.
 */
package es.fenralio.schoolmates.school.model;

import es.fenralio.schoolmates.school.SchoolUserData;

import java.util.ArrayList;

public final class StudentListModel {

    public  ArrayList<SchoolUserData> students = new ArrayList<>();
    public int page = 1;
}
