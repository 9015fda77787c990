package es.fenralio.schoolmates.main.profile;

public interface SchoolResumeCallback {
    /**
     * Takes a primitive long, so a caller passing a nullable Long id must make sure it is non-null
     * before unboxing.
     */
    void deleteSchoolResume(long schoolId);

    void setPendingDialog(SchoolResume item);

    void showDialog(SchoolResume item);
}
