/*
 * Callback for deleting, editing or adding a school resume entry, with deletion done by the
 * entry's id.
 */
package es.fenralio.schoolmates.main.profile;

public interface SchoolResumeCallback {
    void deleteSchoolResume(long resumeId);

    void onSchoolResumeEdited(SchoolResume item);

    void onSchoolResumeAdded(SchoolResume item);
}
