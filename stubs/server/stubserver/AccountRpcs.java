/*
 * Part of the stand-in for the app's backend (see StubServer): accounts and profiles. Sign-up by
 * e-mail or Facebook, sign-in (a new 32-character session token each time), the Facebook link,
 * the profile and its school resumes, password changes and resets, account deletion, feedback and
 * the app's version info.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AccountRpcs {
    private AccountRpcs() {
    }

    static void register(Map<String, Rpc.Handler> rpcs) {
        rpcs.put("register", AccountRpcs::register);
        rpcs.put("facebook_register", AccountRpcs::facebookRegister);
        rpcs.put("auth", AccountRpcs::auth);
        rpcs.put("facebook_auth", AccountRpcs::facebookAuth);
        rpcs.put("facebook_associate", AccountRpcs::facebookAssociate);
        rpcs.put("get_facebook_user", AccountRpcs::getFacebookUser);
        rpcs.put("get_user_info", AccountRpcs::getUserInfo);
        rpcs.put("update_profile", AccountRpcs::updateProfile);
        rpcs.put("update_first_login", AccountRpcs::updateFirstLogin);
        rpcs.put("change_password", AccountRpcs::changePassword);
        rpcs.put("forgot_password", AccountRpcs::forgotPassword);
        rpcs.put("delete_user", AccountRpcs::deleteUser);
        rpcs.put("delete_facebook_user", AccountRpcs::deleteFacebookUser);
        rpcs.put("get_avatar", AccountRpcs::getAvatar);
        rpcs.put("send_feedback", AccountRpcs::sendFeedback);
        rpcs.put("get_android_app_info", AccountRpcs::androidAppInfo);
        rpcs.put("add_school_resume", AccountRpcs::addSchoolResume);
        rpcs.put("update_school_resume", AccountRpcs::updateSchoolResume);
        rpcs.put("delete_school_resume", AccountRpcs::deleteSchoolResume);
        rpcs.put("page_user_school_resumes", AccountRpcs::pageUserSchoolResumes);
        rpcs.put("page_school_user_resumes", AccountRpcs::pageSchoolUserResumes);
    }

    // register(email, password, phone, name, gender, birthday, [[school_id, "yyyy-01-01"]...],
    //          relationship, self_description, blood_type, sex_orientation, subjects, details)
    private static JsonElement register(Rpc.Call call) {
        Store store = call.store;
        String email = call.requireStr(0, "e-mail").trim();
        String password = call.requireStr(1, "password");
        checkEmail(store, email);
        Store.User u = newUser(call, 2, email);
        u.password = password;
        store.users.put(u.uid, u);
        addResumes(call, u, call.arg(6));
        store.outbox.add(Store.obj("to", email, "subject", "Confirm your registration", "uid", u.uid));
        return Store.obj("uid", u.uid);
    }

    // facebook_register(fb_token, fb_uid, email, then as register from phone on)
    private static JsonElement facebookRegister(Rpc.Call call) {
        Store store = call.store;
        String fbToken = call.str(0);
        String fbUid = call.str(1);
        if (FacebookDirectory.check(fbToken, fbUid) == null) {
            throw new Rpc.Refusal(Rpc.INVALID_FACEBOOK_USER, "Invalid Facebook user");
        }
        if (store.userByFacebook(fbUid) != null) {
            throw new Rpc.Refusal(Rpc.FACEBOOK_ALREADY_LINKED, "This Facebook account is already registered");
        }
        String email = call.requireStr(2, "e-mail").trim();
        checkEmail(store, email);
        Store.User u = newUser(call, 3, email);
        u.fbUid = fbUid;
        u.fbToken = fbToken;
        store.users.put(u.uid, u);
        addResumes(call, u, call.arg(7));
        return Store.obj("uid", u.uid);
    }

    private static void checkEmail(Store store, String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "Invalid e-mail address");
        }
        if (store.userByEmail(email) != null) {
            throw new Rpc.Refusal(Rpc.EMAIL_TAKEN, "This e-mail address is already registered");
        }
    }

    /** The profile fields shared by both sign-ups, starting at the phone number's index. */
    private static Store.User newUser(Rpc.Call call, int at, String email) {
        Store.User u = new Store.User();
        u.uid = call.store.newId();
        u.email = email;
        u.phone = call.str(at);
        u.name = call.requireStr(at + 1, "name").trim();
        u.gender = gender(call.str(at + 2));
        u.birthday = Store.parseDate(call.str(at + 3));
        if (u.birthday == null) {
            throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "Invalid birthday");
        }
        u.relationship = call.optInt(at + 5);
        u.selfDescription = call.str(at + 6);
        u.bloodType = call.optInt(at + 7);
        u.sexOrientation = call.str(at + 8);
        u.subjects = call.str(at + 9);
        JsonElement details = call.arg(at + 10);
        u.details = details.isJsonObject() ? details.getAsJsonObject() : null;
        u.createTime = Store.now();
        u.updateTime = u.createTime;
        return u;
    }

    private static String gender(String g) {
        return "female".equalsIgnoreCase(g) ? "female" : "male";
    }

    private static void addResumes(Rpc.Call call, Store.User u, JsonElement items) {
        if (items == null || !items.isJsonArray()) {
            return;
        }
        for (JsonElement item : items.getAsJsonArray()) {
            if (item.isJsonArray() && item.getAsJsonArray().size() >= 2) {
                JsonArray pair = item.getAsJsonArray();
                try {
                    long schoolId = Long.parseLong(pair.get(0).getAsString().trim());
                    Long year = Store.parseDate(pair.get(1).getAsString());
                    if (call.store.schools.containsKey(schoolId) && year != null) {
                        addResume(call.store, u.uid, schoolId, year);
                    }
                } catch (RuntimeException e) {
                    // a malformed entry is skipped
                }
            }
        }
    }

    private static Store.Resume addResume(Store store, long uid, long schoolId, long year) {
        Store.Resume r = new Store.Resume();
        r.id = store.newId();
        r.uid = uid;
        r.schoolId = schoolId;
        r.schoolYear = year;
        r.createTime = Store.now();
        store.resumes.put(r.id, r);
        return r;
    }

    // auth(email, password) -> {token, uid}
    private static JsonElement auth(Rpc.Call call) {
        Store store = call.store;
        Store.User u = store.userByEmail(call.str(0));
        if (u == null || u.password == null || !u.password.equals(call.str(1))) {
            throw new Rpc.Refusal(Rpc.WRONG_CREDENTIALS, "Wrong e-mail or password");
        }
        return Store.obj("token", store.newSession(u), "uid", u.uid);
    }

    // facebook_auth(fb_token, fb_uid) -> {token, uid}; 1012 for a bad token, 1001 for an unknown user
    private static JsonElement facebookAuth(Rpc.Call call) {
        Store store = call.store;
        String fbToken = call.str(0);
        String fbUid = call.str(1);
        if (FacebookDirectory.check(fbToken, fbUid) == null) {
            throw new Rpc.Refusal(Rpc.INVALID_FACEBOOK_USER, "Invalid Facebook user");
        }
        Store.User u = store.userByFacebook(fbUid);
        if (u == null) {
            throw new Rpc.Refusal(Rpc.UNKNOWN_FACEBOOK_USER, "No account is linked to this Facebook user");
        }
        u.fbToken = fbToken;
        return Store.obj("token", store.newSession(u), "uid", u.uid);
    }

    // facebook_associate(fb_token, fb_uid, email, name, gender)
    private static JsonElement facebookAssociate(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        String fbToken = call.str(0);
        String fbUid = call.str(1);
        if (FacebookDirectory.check(fbToken, fbUid) == null) {
            throw new Rpc.Refusal(Rpc.INVALID_FACEBOOK_USER, "Invalid Facebook user");
        }
        Store.User linked = store.userByFacebook(fbUid);
        if (linked != null && linked.uid != me.uid) {
            throw new Rpc.Refusal(Rpc.FACEBOOK_ALREADY_LINKED, "This Facebook account is linked to another user");
        }
        me.fbUid = fbUid;
        me.fbToken = fbToken;
        me.updateTime = Store.now();
        return Store.obj("fb_uid", fbUid);
    }

    // get_facebook_user() -> {fb_uid, access_token}, or a null body when no Facebook user is linked
    private static JsonElement getFacebookUser(Rpc.Call call) {
        Store.User me = call.user();
        if (me.fbUid == null) {
            return JsonNull.INSTANCE;
        }
        return Store.obj("fb_uid", me.fbUid, "access_token", me.fbToken);
    }

    // get_user_info([uid]) -> UserInfo
    private static JsonElement getUserInfo(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        Long uid = call.optLong(0);
        if (uid == null || uid == me.uid) {
            return store.userJson(me, me.uid);
        }
        Store.User other = store.user(uid);
        if (store.blocked(other.uid, me.uid)) {
            throw new Rpc.Refusal(Rpc.NOT_ALLOWED, "You have no right to see this user");
        }
        return store.userJson(other, me.uid);
    }

    // update_profile() with kwargs {name, gender, birthday, phone_number, relationship_status,
    //     self_description, blood_type, sex_orientation, subjects, details} -> UserInfo
    private static JsonElement updateProfile(Rpc.Call call) {
        Store.User me = call.user();
        JsonObject kw = call.kwargs;
        if (kw.has("name")) {
            String name = call.kwStr("name");
            if (name == null || name.trim().isEmpty()) {
                throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "The name may not be empty");
            }
            me.name = name.trim();
        }
        if (kw.has("gender") && call.kwStr("gender") != null) {
            me.gender = gender(call.kwStr("gender"));
        }
        if (kw.has("birthday") && call.kwStr("birthday") != null) {
            Long birthday = Store.parseDate(call.kwStr("birthday"));
            if (birthday == null) {
                throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "Invalid birthday");
            }
            me.birthday = birthday;
        }
        if (kw.has("phone_number")) {
            me.phone = call.kwStr("phone_number");
        }
        if (kw.has("relationship_status")) {
            me.relationship = call.kwLong("relationship_status") == null ? null : call.kwLong("relationship_status").intValue();
        }
        if (kw.has("self_description")) {
            me.selfDescription = call.kwStr("self_description");
        }
        if (kw.has("blood_type")) {
            me.bloodType = call.kwLong("blood_type") == null ? null : call.kwLong("blood_type").intValue();
        }
        if (kw.has("sex_orientation")) {
            me.sexOrientation = call.kwStr("sex_orientation");
        }
        if (kw.has("subjects")) {
            me.subjects = call.kwStr("subjects");
        }
        if (kw.has("details")) {
            JsonElement details = call.kw("details");
            me.details = details.isJsonObject() ? details.getAsJsonObject() : null;
        }
        me.updateTime = Store.now();
        return call.store.userJson(me, me.uid);
    }

    // update_first_login(bool)
    private static JsonElement updateFirstLogin(Rpc.Call call) {
        Store.User me = call.user();
        me.firstLogin = call.bool(0, false) ? 1 : 0;
        return JsonNull.INSTANCE;
    }

    // change_password(old, new)
    private static JsonElement changePassword(Rpc.Call call) {
        Store.User me = call.user();
        String oldPassword = call.str(0);
        String newPassword = call.requireStr(1, "new password");
        if (me.password == null || !me.password.equals(oldPassword)) {
            throw new Rpc.Refusal(Rpc.WRONG_PASSWORD, "The original password is wrong");
        }
        me.password = newPassword;
        me.updateTime = Store.now();
        return JsonNull.INSTANCE;
    }

    // forgot_password(email, birthday "yyyy-MM-dd"): a reset mail goes to the address
    private static JsonElement forgotPassword(Rpc.Call call) {
        Store store = call.store;
        Store.User u = store.userByEmail(call.str(0));
        Long birthday = Store.parseDate(call.str(1));
        if (u == null || u.password == null || birthday == null || !birthday.equals(u.birthday)) {
            throw new Rpc.Refusal(Rpc.WRONG_CREDENTIALS, "The e-mail address and birthday do not match an account");
        }
        store.outbox.add(Store.obj("to", u.email, "subject", "Reset your password", "uid", u.uid,
                "reset_code", Store.randomHex(8)));
        return JsonNull.INSTANCE;
    }

    // delete_user(email, password)
    private static JsonElement deleteUser(Rpc.Call call) {
        Store.User me = call.user();
        if (me.email == null || !me.email.equalsIgnoreCase(String.valueOf(call.str(0)).trim())
                || me.password == null || !me.password.equals(call.str(1))) {
            throw new Rpc.Refusal(Rpc.WRONG_CREDENTIALS, "Wrong e-mail or password");
        }
        call.store.removeUser(me);
        return JsonNull.INSTANCE;
    }

    // delete_facebook_user(fb_token, fb_uid)
    private static JsonElement deleteFacebookUser(Rpc.Call call) {
        Store.User me = call.user();
        String fbToken = call.str(0);
        String fbUid = call.str(1);
        if (FacebookDirectory.check(fbToken, fbUid) == null || !fbUid.equals(me.fbUid)) {
            throw new Rpc.Refusal(Rpc.INVALID_FACEBOOK_USER, "This Facebook user is not linked to your account");
        }
        call.store.removeUser(me);
        return JsonNull.INSTANCE;
    }

    // get_avatar([uid]) -> the avatar image, or a null body when the user has none
    private static JsonElement getAvatar(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        Store.User u = call.has(0) ? store.user(call.requireLong(0, "uid")) : me;
        Store.Image img = u.avatarId != null ? store.images.get(u.avatarId) : null;
        return img != null ? store.imageJson(img) : JsonNull.INSTANCE;
    }

    // send_feedback(name, email, content, client)
    private static JsonElement sendFeedback(Rpc.Call call) {
        Store.User me = call.optUser();
        call.store.feedback.add(Store.obj("uid", me != null ? me.uid : null, "name", call.str(0),
                "email", call.str(1), "content", call.str(2), "client", call.str(3), "time", Store.now()));
        return JsonNull.INSTANCE;
    }

    private static JsonElement androidAppInfo(Rpc.Call call) {
        return Store.obj("version", call.store.androidAppVersion, "platform", "android");
    }

    // add_school_resume(school_id, "yyyy-01-01") -> the resume
    private static JsonElement addSchoolResume(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        long schoolId = call.requireLong(0, "school");
        store.school(schoolId);
        Long year = Store.parseDate(call.str(1));
        if (year == null) {
            throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "Invalid school year");
        }
        return store.resumeJson(addResume(store, me.uid, schoolId, year));
    }

    // update_school_resume(resume_id, school_id, "yyyy-01-01") -> the resume
    private static JsonElement updateSchoolResume(Rpc.Call call) {
        Store store = call.store;
        Store.Resume r = ownResume(call, call.requireLong(0, "resume"));
        long schoolId = call.requireLong(1, "school");
        store.school(schoolId);
        Long year = Store.parseDate(call.str(2));
        if (year == null) {
            throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "Invalid school year");
        }
        r.schoolId = schoolId;
        r.schoolYear = year;
        return store.resumeJson(r);
    }

    // delete_school_resume(resume_id)
    private static JsonElement deleteSchoolResume(Rpc.Call call) {
        Store.Resume r = ownResume(call, call.requireLong(0, "resume"));
        call.store.resumes.remove(r.id);
        return JsonNull.INSTANCE;
    }

    private static Store.Resume ownResume(Rpc.Call call, long id) {
        Store.Resume r = call.store.resumes.get(id);
        if (r == null || r.uid != call.user().uid) {
            throw new Rpc.Refusal(Rpc.NOT_FOUND, "School record not found");
        }
        return r;
    }

    // page_user_school_resumes(page, size[, uid]) -> [[resume...], total]
    private static JsonElement pageUserSchoolResumes(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        long uid = call.longOr(2, me.uid);
        return Store.page(store.resumesOf(uid), call.page(0), call.pageSize(1, 10), store::resumeJson);
    }

    // page_school_user_resumes(school_id, page, size) -> [[{id, school_year, create_time, user}...], total]
    private static JsonElement pageSchoolUserResumes(Rpc.Call call) {
        Store store = call.store;
        long schoolId = call.requireLong(0, "school");
        store.school(schoolId);
        Store.User viewer = call.optUser();
        Long viewerId = viewer != null ? viewer.uid : null;
        List<Store.Resume> list = new ArrayList<>();
        List<Long> seen = new ArrayList<>();
        for (Store.Resume r : store.resumes.values()) {
            if (r.schoolId == schoolId && !seen.contains(r.uid) && store.users.containsKey(r.uid)
                    && (viewerId == null || !store.blockedEitherWay(viewerId, r.uid))) {
                seen.add(r.uid);
                list.add(r);
            }
        }
        return Store.page(list, call.page(1), call.pageSize(2, 10), r -> {
            JsonObject o = store.resumeJson(r);
            o.remove("school");
            o.add("user", store.userJson(store.users.get(r.uid), viewerId));
            return o;
        });
    }
}
