/*
 * Carries the values of a profile edit as one object. A single constructor copies each argument
 * into its field without checks, so nulls pass through unchanged. The first six fields are public
 * and can be changed after construction; the last four are private, and this class has no
 * accessors for them.
 */
package es.fenralio.schoolmates.main.profile;

import es.fenralio.schoolmates.PlaceholderMarker;
import es.fenralio.schoolmates.start.ProfileDetails;

public final class ProfileEditData extends PlaceholderMarker {

    public String name;
    public String gender;
    public String birthday;
    public String phone_number;
    public Integer relationship_status;
    public String self_description;
    private Integer blood_type;
    private String sex_orientation;
    private String subjects;
    private ProfileDetails details;


    /**
     * Package-private, so only classes in this package can create one.
     */
    ProfileEditData(String name, String gender,
                    String birthday, String phone_number,
                    Integer relationship_status, String self_description,
                    Integer blood_type, String sex_orientation, String subjects, ProfileDetails details) {
        this.name = name;
        this.gender = gender;
        this.birthday = birthday;
        this.phone_number = phone_number;
        this.relationship_status = relationship_status;
        this.self_description = self_description;
        this.blood_type = blood_type;
        this.sex_orientation = sex_orientation;
        this.subjects = subjects;
        this.details = details;
    }
}
