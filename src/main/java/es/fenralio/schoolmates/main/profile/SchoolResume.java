/*
 * Models one entry in a user's school history: the School itself plus the entry's id, school_year
 * and create_time. fromJson fills it from an org.json object, and toString gives a one-line debug
 * form.
 */
package es.fenralio.schoolmates.main.profile;

import es.fenralio.schoolmates.JsonOptions;
import es.fenralio.schoolmates.PlaceholderMarker;

import java.io.Serializable;

import org.json.JSONObject;

public class SchoolResume extends PlaceholderMarker implements Serializable {

    public School school;
    public Long id;
    public Long school_year;
    public Long create_time;

    /**
     * A null input gives null. When "school" is missing or not an object, optJSONObject yields
     * null and School.fromJson returns null, so the school field stays null while the other fields
     * are still read.
     */
    public static SchoolResume fromJson(JSONObject json) {

        SchoolResume school = null;

        if (json != null) {
            school = new SchoolResume();
            school.school = School.fromJson(json.optJSONObject("school"));
            school.id = JsonOptions.optLong(json, "id");
            school.school_year = JsonOptions.optLong(json, "school_year");
            school.create_time = JsonOptions.optLong(json, "create_time");
        }
        return school;
    }


    @Override
    public String toString() {
        return "DataSchoolStudied{" +
                "school=" + school +
                ", id=" + id +
                ", school_year='" + school_year + '\'' +
                ", create_time=" + create_time +
                '}';
    }
}
