/*
 * Models a school parsed from server JSON. fromJson builds one from an org.json object, and
 * getFollowingSchoolIdsFromStream reads the ids of followed schools from a streaming Gson
 * JsonReader. fromJson copies each known key into the public field of the same name. The streaming
 * method lets Gson map each array entry onto the fields by their JSON names, so renaming a field
 * changes which key fills it. Schools sort by short name, and the level field drives the
 * university and secondary-school checks.
 */
package es.fenralio.schoolmates.main.profile;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import es.fenralio.schoolmates.JsonOptions;
import es.fenralio.schoolmates.PlaceholderMarker;
import es.fenralio.schoolmates.network.ApiError;
import es.fenralio.schoolmates.network.ApiResult;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class School extends PlaceholderMarker implements Comparable<School>, Serializable {

    public String chinese_name;
    public String short_name;
    public String english_name;
    public Long create_time;
    public Long id;
    public Long follow_time;
    public Long user_follower_count;
    public Boolean is_in_resume;
    public Boolean is_following;
    public Integer level;
    public String website;
    public String address;
    public String details;
    public Integer mode;
    public Integer district;
    public Integer language;
    public Integer gender;
    public Integer religion;
    public Long update_time;

    public void setUpdate_time(Long update_time) {
        this.update_time = update_time;
    }


    public void setChinese_name(String chinese_name) {
        this.chinese_name = chinese_name;
    }


    public void setShort_name(String short_name) {
        this.short_name = short_name;
    }


    public void setEnglish_name(String english_name) {
        this.english_name = english_name;
    }


    public void setCreate_time(Long create_time) {
        this.create_time = create_time;
    }


    public void setId(Long id) {
        this.id = id;
    }


    public void setLevel(Integer level) {
        this.level = level;
    }


    public void setWebsite(String website) {
        this.website = website;
    }


    public void setAddress(String address) {
        this.address = address;
    }


    public void setDetails(String details) {
        this.details = details;
    }


    public void setMode(Integer mode) {
        this.mode = mode;
    }


    public void setDistrict(Integer district) {
        this.district = district;
    }


    public void setLanguage(Integer language) {
        this.language = language;
    }


    public void setGender(Integer gender) {
        this.gender = gender;
    }


    public void setReligion(Integer religion) {
        this.religion = religion;
    }


    /**
     * A null input gives null; otherwise a new School is filled key by key through the JsonOptions
     * helpers, with each key named like its field.
     */
    public static School fromJson(JSONObject json) {

        School newSchool = null;

        if (json != null) {
            newSchool = new School();
            newSchool.chinese_name = JsonOptions.optString(json, "chinese_name");
            newSchool.short_name = JsonOptions.optString(json, "short_name");
            newSchool.english_name = JsonOptions.optString(json, "english_name");
            newSchool.create_time = JsonOptions.optLong(json, "create_time");
            newSchool.id = JsonOptions.optLong(json, "id");
            newSchool.follow_time = JsonOptions.optLong(json, "follow_time");
            newSchool.user_follower_count = JsonOptions.optLong(json, "user_follower_count");
            newSchool.is_in_resume = JsonOptions.optBoolean(json, "is_in_resume");
            newSchool.is_following = JsonOptions.optBoolean(json, "is_following");
            newSchool.level = JsonOptions.optInteger(json, "level");
            newSchool.website = JsonOptions.optString(json, "website");
            newSchool.address = JsonOptions.optString(json, "address");
            newSchool.details = JsonOptions.optString(json, "details");
            newSchool.mode = JsonOptions.optInteger(json, "mode");
            newSchool.district = JsonOptions.optInteger(json, "district");
            newSchool.language = JsonOptions.optInteger(json, "language");
            newSchool.gender = JsonOptions.optInteger(json, "gender");
            newSchool.religion = JsonOptions.optInteger(json, "religion");
        }
        return newSchool;
    }


    /**
     * Compares through getShortName, so a null short_name sorts as the empty string, ahead of any
     * non-empty name: short names null, "B" and "A" sort as null, "A", "B". The comparison is
     * case-sensitive, and a null argument throws NullPointerException.
     */
    @Override
    public int compareTo(School o) {
        return this.getShortName().compareTo(o.getShortName());
    }


    /**
     * The null check comes first because comparing the Integer level with 3 unboxes it, which
     * would throw on null. A level of 3 gives true; null or any other value gives false.
     */
    public boolean isUniversity() {
        return this.level != null && this.level == 3;
    }


    /**
     * Same unboxing guard as isUniversity, with 2 as the matching level.
     */
    public boolean isSecondarySchool() {
        return this.level != null && this.level == 2;
    }


    /**
     * Never returns null, which compareTo relies on.
     */
    public String getShortName() {
        if (short_name != null) {
            return short_name;
        }
        return "";
    }


    /**
     * Reads one response of the form {"result":..., "message":..., "body":[[school, ...], ...]}.
     * It appends the id of each decodable school to the caller's list, which is also the return
     * value, and does not clear the list first. If reader, result or list is null, it returns list
     * at once without reading. Top-level keys match regardless of case and may come in any order.
     */
    public static ArrayList<Long> getFollowingSchoolIdsFromStream(JsonReader reader, ApiResult result, ArrayList<Long> list)
            throws IOException {

        if (reader == null || result == null || list == null) {
            return list;
        }

        Gson gson = new Gson();

        // Any token other than an object start makes beginObject throw IllegalStateException out
        // to the caller.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equalsIgnoreCase("body")) {
                reader.beginArray();
                // Only the first inner array is read; the rest of the body is skipped
                if (reader.hasNext()) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        try {
                            // Reading the entry as a JsonElement first moves the reader past the
                            // whole entry, and the School is then built from that element. For
                            // example, the entries {"id":5} and {"name":"x"} add only 5.
                            JsonElement entry = gson.fromJson(reader, JsonElement.class);
                            School data = gson.fromJson(entry, School.class);
                            // Entries that decode to null or have no id add nothing. If an entry
                            // throws JsonSyntaxException, it is dropped and the loop goes on.
                            if (data != null &&
                                data.id != null) {
                                list.add(data.id);
                            }
                        } catch (JsonSyntaxException ignored) {
                        }
                    }
                    reader.endArray();
                }
                // Skipping the remaining inner arrays lets endArray succeed, so a body of
                // [[{"id":1}],[{"id":2}]] yields only 1.
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endArray();
            } else if (name.equalsIgnoreCase("message")) {
                try {
                    JsonElement message = gson.fromJson(reader, JsonElement.class);
                    // If the message cannot be decoded as an ApiError, result.error keeps its
                    // earlier value.
                    result.error = gson.fromJson(message, ApiError.class);
                } catch (JsonIOException | JsonSyntaxException ignored) {
                }
            } else if (name.equalsIgnoreCase("result")) {
                // A JSON null result counts as failure; when the key is absent, result.success is
                // left untouched.
                if (reader.peek() != JsonToken.NULL) {
                    result.success = reader.nextBoolean();
                } else {
                    result.success = false;
                    reader.skipValue();
                }
            } else {
                // Unknown keys have their whole value skipped so the next nextName call lands on a
                // name.
                reader.skipValue();
            }
        }
        reader.endObject();

        return list;
    }
}
