/*
 * Part of the stand-in for the app's backend (see StubServer): one RPC call as the app sends it,
 * {"function", "args", "kwargs"} with the Auth-Token header, and the refusal the app's handlers
 * read, an HTTP status (406) with message.code and message.message.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

final class Rpc {
    /** Refusal codes the app's handlers check (message.code of a 406 reply). */
    static final int INVALID_SESSION = 404;
    static final int UNKNOWN_FACEBOOK_USER = 1001;
    static final int EMAIL_TAKEN = 1002;
    static final int WRONG_CREDENTIALS = 1003;
    static final int BAD_ARGUMENT = 1004;
    static final int NOT_FOUND = 1005;
    static final int NOT_ALLOWED = 1006;
    static final int WRONG_PASSWORD = 1007;
    static final int FACEBOOK_ALREADY_LINKED = 1008;
    static final int INVALID_FACEBOOK_USER = 1012;
    static final int NOT_A_MEMBER = 1031;

    interface Handler {
        JsonElement handle(Call call);
    }

    /** A refusal: answered with the status and {"result":false,"message":{"code","message"}}. */
    static final class Refusal extends RuntimeException {
        final int status;
        final int code;

        Refusal(int code, String message) {
            this(406, code, message);
        }

        Refusal(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One call: its function, positional args, keyword args and the caller's session. */
    static final class Call {
        final String function;
        final JsonArray args;
        final JsonObject kwargs;
        final String authToken;
        final Store store;
        private Store.User user;

        Call(Store store, String function, JsonArray args, JsonObject kwargs, String authToken) {
            this.store = store;
            this.function = function;
            this.args = args != null ? args : new JsonArray();
            this.kwargs = kwargs != null ? kwargs : new JsonObject();
            this.authToken = authToken;
        }

        /** The signed-in user, or a 404 refusal (the app then logs out). */
        Store.User user() {
            if (user == null) {
                user = optUser();
                if (user == null) {
                    throw new Refusal(INVALID_SESSION, "Invalid session, please log in again");
                }
            }
            return user;
        }

        /** The signed-in user, or null when the call carries no valid session. */
        Store.User optUser() {
            if (user == null && authToken != null && !authToken.isEmpty()) {
                user = store.userForToken(authToken);
            }
            return user;
        }

        int size() {
            return args.size();
        }

        JsonElement arg(int i) {
            return i < args.size() ? args.get(i) : JsonNull.INSTANCE;
        }

        boolean has(int i) {
            return i < args.size() && !args.get(i).isJsonNull();
        }

        String str(int i) {
            JsonElement e = arg(i);
            if (e.isJsonNull()) {
                return null;
            }
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        String requireStr(int i, String what) {
            String s = str(i);
            if (s == null || s.trim().isEmpty()) {
                throw new Refusal(BAD_ARGUMENT, "Missing " + what);
            }
            return s;
        }

        Long optLong(int i) {
            JsonElement e = arg(i);
            if (e.isJsonNull() || !e.isJsonPrimitive()) {
                return null;
            }
            try {
                return ((JsonPrimitive) e).isNumber() ? e.getAsLong() : Long.parseLong(e.getAsString().trim());
            } catch (NumberFormatException ex) {
                try {
                    return (long) Double.parseDouble(e.getAsString().trim());
                } catch (NumberFormatException ex2) {
                    return null;
                }
            }
        }

        long requireLong(int i, String what) {
            Long v = optLong(i);
            if (v == null) {
                throw new Refusal(BAD_ARGUMENT, "Missing " + what);
            }
            return v;
        }

        long longOr(int i, long fallback) {
            Long v = optLong(i);
            return v != null ? v : fallback;
        }

        Integer optInt(int i) {
            Long v = optLong(i);
            return v == null ? null : (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
        }

        boolean bool(int i, boolean fallback) {
            JsonElement e = arg(i);
            if (e.isJsonNull() || !e.isJsonPrimitive()) {
                return fallback;
            }
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                return p.getAsInt() != 0;
            }
            return Boolean.parseBoolean(p.getAsString());
        }

        List<Long> longs(int i) {
            return longList(arg(i));
        }

        /** Page number (from 1) at index i and page size at index i + 1. */
        int page(int i) {
            Long p = optLong(i);
            return p == null || p < 1 ? 1 : (int) Math.min(p, Integer.MAX_VALUE);
        }

        int pageSize(int i, int fallback) {
            Long s = optLong(i);
            return s == null || s < 1 ? fallback : (int) Math.min(s, Integer.MAX_VALUE);
        }

        String kwStr(String name) {
            JsonElement e = kwargs.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        JsonElement kw(String name) {
            JsonElement e = kwargs.get(name);
            return e == null ? JsonNull.INSTANCE : e;
        }

        boolean kwBool(String name, boolean fallback) {
            JsonElement e = kwargs.get(name);
            if (e == null || e.isJsonNull()) {
                return fallback;
            }
            return e.getAsBoolean();
        }

        Long kwLong(String name) {
            JsonElement e = kwargs.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsLong();
        }
    }

    static List<Long> longList(JsonElement e) {
        List<Long> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                if (item.isJsonPrimitive()) {
                    try {
                        out.add(item.getAsLong());
                    } catch (NumberFormatException ex) {
                        // skipped
                    }
                }
            }
        }
        return out;
    }

    /** Ids of the objects in an array, e.g. [{"img_id":3}] with key img_id. */
    static List<Long> idList(JsonElement e, String key) {
        List<Long> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                if (item.isJsonObject() && item.getAsJsonObject().has(key)
                        && !item.getAsJsonObject().get(key).isJsonNull()) {
                    out.add(item.getAsJsonObject().get(key).getAsLong());
                } else if (item.isJsonPrimitive()) {
                    out.add(item.getAsLong());
                }
            }
        }
        return out;
    }

    private Rpc() {
    }
}
