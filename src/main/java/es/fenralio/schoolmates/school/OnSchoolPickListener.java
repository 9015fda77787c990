/*
 * Callback that receives a picked school's id, or -1 for the none row.
 */
package es.fenralio.schoolmates.school;

public interface OnSchoolPickListener {
    void onSchoolPicked(long dcnOfSchool);
}
