/*
 * Holds ten free-text profile answers, such as religion, club, hobby and department. The values
 * are set either through the full constructor or read from JSON by fromJson. fromJson returns null
 * for a null object; otherwise it fills every field through JsonOptions.optString, using a key
 * identical to the field name.
 */
package es.fenralio.schoolmates.start;

import es.fenralio.schoolmates.JsonOptions;
import es.fenralio.schoolmates.PlaceholderMarker;

import org.json.JSONObject;

public class ProfileDetails extends PlaceholderMarker {
    /**
     * The fields are public and mutable, and the full constructor takes them in this declaration
     * order.
     */
    public String religion, club, joint_school_activity, talent, hobby, thing_like, thing_hate, bothering, want_to_be, department;

    public ProfileDetails() {
    }

    public ProfileDetails(String religion, String club,
                          String joint_school_activity,
                          String talent, String hobby, String thing_like,
                          String thing_hate, String bothering,
                          String want_to_be, String department) {
        this.religion = religion;
        this.club = club;
        this.joint_school_activity = joint_school_activity;
        this.talent = talent;
        this.hobby = hobby;
        this.thing_like = thing_like;
        this.thing_hate = thing_hate;
        this.bothering = bothering;
        this.want_to_be = want_to_be;
        this.department = department;
    }

    /**
     * Handling of a missing key is left to JsonOptions.optString; this method adds no checks of
     * its own beyond the null object.
     */
    public static ProfileDetails fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        ProfileDetails m = new ProfileDetails();
        m.religion = JsonOptions.optString(json, "religion");

        m.club = JsonOptions.optString(json, "club");

        m.joint_school_activity = JsonOptions.optString(json, "joint_school_activity");
        m.talent = JsonOptions.optString(json, "talent");
        m.hobby = JsonOptions.optString(json, "hobby");
        m.thing_like = JsonOptions.optString(json, "thing_like");
        m.thing_hate = JsonOptions.optString(json, "thing_hate");
        m.bothering = JsonOptions.optString(json, "bothering");
        m.want_to_be = JsonOptions.optString(json, "want_to_be");
        m.department = JsonOptions.optString(json, "department");
        return m;
    }
}
