/*
 * Models a user profile and fills it from server JSON in two ways. fromJson reads an org.json
 * object, or a string parsed into one. fromJsonReader walks a streaming Gson JsonReader over a
 * full response and also writes the response's success flag and error into an ApiResult. In the
 * streaming path a field stays null when its key is absent or its value is JSON null. The paths
 * differ on school_resumes: fromJson keeps every entry that is an object, while fromJsonReader
 * keeps the first 15 and may keep null entries.
 */
package es.fenralio.schoolmates.main.profile;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.JsonOptions;
import es.fenralio.schoolmates.PlaceholderMarker;
import es.fenralio.schoolmates.network.ApiError;
import es.fenralio.schoolmates.network.ApiResult;
import es.fenralio.schoolmates.start.ProfileDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends PlaceholderMarker {

    public String phone_number;
    public Long friend_count;
    public Long update_time;
    /**
     * Sent as the single argument of the friend and follow requests built by
     * UserActionClickListener.
     */
    public Long uid;
    public String avatar_url;
    public Long post_count;
    public String gender;
    public Long following_school_count;
    public Long anonymous_post_count;
    public Boolean is_current_user;
    public Boolean are_friends;
    public Long user_follower_count;
    public Long birthday;
    public Long create_time;
    public Boolean is_follower;
    public Long following_user_count;
    /**
     * In fromJson this stays null when the JSON has no school_resumes array, but becomes an empty
     * list for an empty array.
     */
    public List<SchoolResume> school_resumes;
    public Boolean is_following;
    public String email;
    public String name;
    public Integer relationship_status;
    public String self_description;
    public Boolean is_requesting;
    public Boolean is_requester;
    public String avatar_host;
    public String sex_orientation;
    public String subjects;
    /**
     * Filled by ProfileDetails.fromJson in the org.json path and by Gson's field mapping in the
     * streaming path.
     */
    public ProfileDetails details;
    public Integer blood_type;
    public Long request_time;
    public Long validating_post_count;
    public Long deleted_post_count;
    public Integer first_login;
    public Long commented_post_count;
    public Boolean is_blocked;
    public Long blocked_user_count;

    /**
     * A null string, or text that is not a valid JSON object, gives null because the JSONException
     * is caught; otherwise the JSONObject overload does the work.
     */
    public static UserInfo fromJson(String json) {
        UserInfo user = null;
        if (json != null) {
            try {
                user = UserInfo.fromJson(new JSONObject(json));
            } catch (JSONException e) {
                AppUtils.noOp();
            }
        }
        return user;
    }


    /**
     * A null object gives null. Each known key is looked up by name, so the key order in the
     * source does not matter.
     */
    public static UserInfo fromJson(JSONObject json) {
        UserInfo user = null;

        if (json != null) {
            user = new UserInfo();
            user.create_time = JsonOptions.optLong(json, "create_time");
            user.phone_number = JsonOptions.optString(json, "phone_number");
            user.friend_count = JsonOptions.optLong(json, "friend_count");
            user.update_time = JsonOptions.optLong(json, "update_time");
            user.uid = JsonOptions.optLong(json, "uid");
            user.avatar_url = JsonOptions.optString(json, "avatar_url");
            user.post_count = JsonOptions.optLong(json, "post_count");
            user.gender = JsonOptions.optString(json, "gender");
            user.following_school_count = JsonOptions.optLong(json, "following_school_count");
            user.anonymous_post_count = JsonOptions.optLong(json, "anonymous_post_count");
            user.is_current_user = JsonOptions.optBoolean(json, "is_current_user");
            user.are_friends = JsonOptions.optBoolean(json, "are_friends");
            user.user_follower_count = JsonOptions.optLong(json, "user_follower_count");
            user.birthday = JsonOptions.optLong(json, "birthday");
            user.is_follower = JsonOptions.optBoolean(json, "is_follower");
            user.following_user_count = JsonOptions.optLong(json, "following_user_count");

            // optJSONArray yields null when the key is missing or holds something other than an
            // array, and then school_resumes stays null rather than empty.
            JSONArray jsonSchool = json.optJSONArray("school_resumes");
            if (jsonSchool == null) {
                user.school_resumes = null;
            } else {
                user.school_resumes = new ArrayList<>();
                SchoolResume studied;
                int jsonLen = jsonSchool.length();
                for (int i = 0; i < jsonLen; i++) {
                    // A non-object element becomes null through optJSONObject,
                    // SchoolResume.fromJson returns null for it, and it is left out. For example,
                    // [{"id":1}, 7, {"id":2}] gives two resumes.
                    studied = SchoolResume.fromJson(jsonSchool.optJSONObject(i));
                    if (studied != null) {
                        user.school_resumes.add(studied);
                    }
                }
            }
            user.is_following = JsonOptions.optBoolean(json, "is_following");
            user.email = JsonOptions.optString(json, "email");
            user.name = JsonOptions.optString(json, "name");
            user.relationship_status = JsonOptions.optInteger(json, "relationship_status");
            user.self_description = JsonOptions.optString(json, "self_description");
            user.is_requesting = JsonOptions.optBoolean(json, "is_requesting");
            user.is_requester = JsonOptions.optBoolean(json, "is_requester");
            user.avatar_host = JsonOptions.optString(json, "avatar_host");
            user.sex_orientation = JsonOptions.optString(json, "sex_orientation");
            user.subjects = JsonOptions.optString(json, "subjects");
            user.blood_type = JsonOptions.optInteger(json, "blood_type");
            // optJSONObject passes null here when details is missing or not an object.
            user.details = ProfileDetails.fromJson(json.optJSONObject("details"));
            user.request_time = JsonOptions.optLong(json, "request_time");
            user.validating_post_count = JsonOptions.optLong(json, "validating_post_count");
            user.deleted_post_count = JsonOptions.optLong(json, "deleted_post_count");
            user.first_login = JsonOptions.optInteger(json, "first_login");
            user.commented_post_count = JsonOptions.optLong(json, "commented_post_count");
            user.is_blocked = JsonOptions.optBoolean(json, "is_blocked");
            user.blocked_user_count = JsonOptions.optLong(json, "blocked_user_count");
        }
        return user;
    }

    /**
     * Prints most fields for debugging, including school_resumes through List.toString.
     * request_time, first_login and the validating, deleted and commented post counts are not
     * printed.
     */
    @Override
    public String toString() {
        return "DataUserInfo{" +
                "phone_number='" + phone_number + '\'' +
                ", friend_count=" + friend_count +
                ", update_time=" + update_time +
                ", uid=" + uid +
                ", avatar_url='" + avatar_url + '\'' +
                ", post_count=" + post_count +
                ", gender='" + gender + '\'' +
                ", following_school_count=" + following_school_count +
                ", anonymous_post_count=" + anonymous_post_count +
                ", is_current_user=" + is_current_user +
                ", are_friends=" + are_friends +
                ", user_follower_count=" + user_follower_count +
                ", birthday=" + birthday +
                ", create_time=" + create_time +
                ", is_follower=" + is_follower +
                ", following_user_count=" + following_user_count +
                ", school_resumes=" + school_resumes +
                ", is_following=" + is_following +
                ", email='" + email + '\'' +
                ", name='" + name + '\'' +
                ", relationship_status=" + relationship_status +
                ", self_description='" + self_description + '\'' +
                ", is_requesting=" + is_requesting +
                ", is_requester=" + is_requester +
                ", avatar_host='" + avatar_host + '\'' +
                ", sex_orientation='" + sex_orientation + '\'' +
                ", subjects='" + subjects + '\'' +
                ", details=" + details +
                ", blood_type=" + blood_type +
                ", is_blocked=" + is_blocked +
                ", blocked_user_count=" + blocked_user_count +
                '}';
    }


    /**
     * Reads one response object and returns the UserInfo built from its "body" object, or null
     * when there is no body key. The "result" and "message" keys update result along the way. Keys
     * at both levels match regardless of case and may come in any order. If body appears twice,
     * the last one wins, since each occurrence creates a new UserInfo. result must not be null
     * when a message or result key is present.
     */
    public static UserInfo fromJsonReader(JsonReader reader, ApiResult result) throws IOException {
        Gson gson = new Gson();
        UserInfo info = null;
        // Any token other than an object start makes beginObject throw IllegalStateException out
        // of this method.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equalsIgnoreCase("body")) {
                info = new UserInfo();
                // The body must itself be an object; it is read key by key so each value lands in
                // its typed field.
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    // A null is skipped before any typed read, so a field sent as null stays null
                    // instead of making nextLong or nextBoolean throw.
                    if (reader.peek() == JsonToken.NULL) {
                        // Skip the null object value
                        reader.skipValue();
                        continue;
                    }
                    if (key.equalsIgnoreCase("create_time")) {
                        // A value of the wrong type makes the typed read throw, which ends the
                        // whole parse. JsonReader's nextLong also accepts a numeric string such as
                        // "42", and nextString accepts a number and returns its text.
                        info.create_time = reader.nextLong();
                    } else if (key.equalsIgnoreCase("phone_number")) {
                        info.phone_number = reader.nextString();
                    } else if (key.equalsIgnoreCase("friend_count")) {
                        info.friend_count = reader.nextLong();
                    } else if (key.equalsIgnoreCase("update_time")) {
                        info.update_time = reader.nextLong();
                    } else if (key.equalsIgnoreCase("uid")) {
                        info.uid = reader.nextLong();
                    } else if (key.equalsIgnoreCase("avatar_url")) {
                        info.avatar_url = reader.nextString();
                    } else if (key.equalsIgnoreCase("post_count")) {
                        info.post_count = reader.nextLong();
                    } else if (key.equalsIgnoreCase("gender")) {
                        info.gender = reader.nextString();
                    } else if (key.equalsIgnoreCase("following_school_count")) {
                        info.following_school_count = reader.nextLong();
                    } else if (key.equalsIgnoreCase("anonymous_post_count")) {
                        info.anonymous_post_count = reader.nextLong();
                    } else if (key.equalsIgnoreCase("is_current_user")) {
                        info.is_current_user = reader.nextBoolean();
                    } else if (key.equalsIgnoreCase("are_friends")) {
                        info.are_friends = reader.nextBoolean();
                    } else if (key.equalsIgnoreCase("user_follower_count")) {
                        info.user_follower_count = reader.nextLong();
                    } else if (key.equalsIgnoreCase("birthday")) {
                        info.birthday = reader.nextLong();
                    } else if (key.equalsIgnoreCase("is_follower")) {
                        info.is_follower = reader.nextBoolean();
                    } else if (key.equalsIgnoreCase("following_user_count")) {
                        info.following_user_count = reader.nextLong();
                    } else if (key.equalsIgnoreCase("school_resumes")) {
                        // The value must be an array. Gson maps each entry onto SchoolResume's
                        // fields by name, including the nested school.
                        reader.beginArray();
                        info.school_resumes = new ArrayList<>();
                        // Keep at most this many resumes
                        final int schoolListSizeLimit = 15;
                        int schoolListSize = 0;
                        while (reader.hasNext()) {
                            // With 20 entries, the first 15 are decoded and the last 5 are
                            // skipped, so school_resumes ends with 15 items. A JSON null entry
                            // decodes to null, is added, and counts toward the limit.
                            if (schoolListSize < schoolListSizeLimit) {
                                SchoolResume studied = gson.fromJson(reader, SchoolResume.class);
                                info.school_resumes.add(studied);
                                schoolListSize++;
                            } else {
                                // skip the remaining entries
                                reader.skipValue();
                            }
                        }
                        reader.endArray();
                    } else if (key.equalsIgnoreCase("is_following")) {
                        info.is_following = reader.nextBoolean();
                    } else if (key.equalsIgnoreCase("email")) {
                        info.email = reader.nextString();
                    } else if (key.equalsIgnoreCase("name")) {
                        info.name = reader.nextString();
                    } else if (key.equalsIgnoreCase("relationship_status")) {
                        info.relationship_status = reader.nextInt();
                    } else if (key.equalsIgnoreCase("self_description")) {
                        info.self_description = reader.nextString();
                    } else if (key.equalsIgnoreCase("is_requesting")) {
                        info.is_requesting = reader.nextBoolean();
                    } else if (key.equalsIgnoreCase("is_requester")) {
                        info.is_requester = reader.nextBoolean();
                    } else if (key.equalsIgnoreCase("avatar_host")) {
                        info.avatar_host = reader.nextString();
                    } else if (key.equalsIgnoreCase("sex_orientation")) {
                        info.sex_orientation = reader.nextString();
                    } else if (key.equalsIgnoreCase("subjects")) {
                        info.subjects = reader.nextString();
                    } else if (key.equalsIgnoreCase("blood_type")) {
                        info.blood_type = reader.nextInt();
                    } else if (key.equalsIgnoreCase("details")) {
                        // If details fails with JsonIOException or JsonSyntaxException, details stays unset and the loop moves on
                        // to the next key.
                        JsonElement detailsJson = gson.fromJson(reader, JsonElement.class);
                        try {
                            info.details = gson.fromJson(detailsJson, ProfileDetails.class);
                        } catch (JsonIOException | JsonSyntaxException ignored) {
                        }
                    } else if (key.equalsIgnoreCase("request_time")) {
                        info.request_time = reader.nextLong();
                    } else if (key.equalsIgnoreCase("validating_post_count")) {
                        info.validating_post_count = reader.nextLong();
                    } else if (key.equalsIgnoreCase("deleted_post_count")) {
                        info.deleted_post_count = reader.nextLong();
                    } else if (key.equalsIgnoreCase("first_login")) {
                        info.first_login = reader.nextInt();
                    } else if (key.equalsIgnoreCase("commented_post_count")) {
                        info.commented_post_count = reader.nextLong();
                    } else if (key.equalsIgnoreCase("is_blocked")) {
                        info.is_blocked = reader.nextBoolean();
                    } else if (key.equalsIgnoreCase("blocked_user_count")) {
                        info.blocked_user_count = reader.nextLong();
                    } else {
                        // Unknown keys have their whole value skipped so the next nextName call
                        // lands on a name.
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if (name.equalsIgnoreCase("message")) {
                // Same pattern as details: the element is read from the stream first and then
                // decoded. If decoding fails, result.error keeps its earlier value.
                JsonElement messageJson = gson.fromJson(reader, JsonElement.class);
                try {
                    result.error = gson.fromJson(messageJson, ApiError.class);
                } catch (JsonIOException | JsonSyntaxException ignored) {
                }
            } else if (name.equalsIgnoreCase("result")) {
                // A JSON null result counts as failure; with no result key at all, result.success
                // is left as it was.
                if (reader.peek() != JsonToken.NULL) {
                    result.success = reader.nextBoolean();
                } else {
                    result.success = false;
                    reader.skipValue();
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return info;
    }


    /**
     * Null counts as not blocked, and the null check guards the unboxing of is_blocked.
     */
    public boolean isBlocked() {
        return is_blocked != null && is_blocked;
    }
}
