/*
 * Part of the stand-in for the app's backend (see StubServer): the school list (seeded from the
 * app's asset slist), school follows and school search.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SchoolRpcs {
    private SchoolRpcs() {
    }

    static void register(Map<String, Rpc.Handler> rpcs) {
        rpcs.put("page_schools", SchoolRpcs::pageSchools);
        rpcs.put("get_school_info", SchoolRpcs::getSchoolInfo);
        rpcs.put("follow_school", c -> follow(c, List.of(c.requireLong(0, "school")), true));
        rpcs.put("unfollow_school", c -> follow(c, List.of(c.requireLong(0, "school")), false));
        rpcs.put("follow_schools", c -> follow(c, c.longs(0), true));
        rpcs.put("unfollow_schools", c -> follow(c, c.longs(0), false));
        rpcs.put("page_following_schools", SchoolRpcs::pageFollowingSchools);
        rpcs.put("page_search_schools", SchoolRpcs::pageSearchSchools);
    }

    private static Long viewer(Rpc.Call call) {
        Store.User u = call.optUser();
        return u != null ? u.uid : null;
    }

    // page_schools(page, size) -> [[school...], total]
    private static JsonElement pageSchools(Rpc.Call call) {
        Store store = call.store;
        Long viewer = viewer(call);
        return Store.page(new ArrayList<>(store.schools.values()), call.page(0), call.pageSize(1, 50),
                s -> store.schoolJson(s, viewer));
    }

    private static JsonElement getSchoolInfo(Rpc.Call call) {
        Store store = call.store;
        return store.schoolJson(store.school(call.requireLong(0, "school")), viewer(call));
    }

    /** Follows or unfollows the schools; the body is the number of schools now followed. */
    private static JsonElement follow(Rpc.Call call, List<Long> ids, boolean follow) {
        Store store = call.store;
        Store.User me = call.user();
        for (Long id : ids) {
            store.school(id);
        }
        Map<Long, Long> mine = Store.of(store.schoolFollows, me.uid);
        for (Long id : ids) {
            if (follow) {
                mine.putIfAbsent(id, Store.now());
            } else {
                mine.remove(id);
            }
        }
        return new JsonPrimitive(mine.size());
    }

    // page_following_schools(page, size[, uid]) -> [[school...], total], the latest follow first
    private static JsonElement pageFollowingSchools(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        long uid = call.longOr(2, me.uid);
        store.user(uid);
        List<Map.Entry<Long, Long>> entries = new ArrayList<>(Store.of(store.schoolFollows, uid).entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<Store.School> list = new ArrayList<>();
        for (Map.Entry<Long, Long> e : entries) {
            Store.School s = store.schools.get(e.getKey());
            if (s != null) {
                list.add(s);
            }
        }
        return Store.page(list, call.page(0), call.pageSize(1, 10), s -> store.schoolJson(s, me.uid));
    }

    // page_search_schools(keyword, page, size): schools whose names hold the keyword
    private static JsonElement pageSearchSchools(Rpc.Call call) {
        Store store = call.store;
        Long viewer = viewer(call);
        String keyword = call.str(0) == null ? "" : call.str(0).replace("%", "").trim().toLowerCase(Locale.ROOT);
        List<Store.School> found = new ArrayList<>();
        for (Store.School s : store.schools.values()) {
            if (keyword.isEmpty() || has(s, "short_name", keyword) || has(s, "english_name", keyword)
                    || has(s, "chinese_name", keyword)) {
                found.add(s);
            }
        }
        return Store.page(found, call.page(1), call.pageSize(2, 10), s -> store.schoolJson(s, viewer));
    }

    private static boolean has(Store.School s, String field, String keyword) {
        JsonElement e = s.data.get(field);
        return e != null && !e.isJsonNull() && SocialRpcs.matches(e.getAsString(), keyword);
    }
}
