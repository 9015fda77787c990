package es.fenralio.schoolmates;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import es.fenralio.schoolmates.network.HttpRequestTask;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the start run share: one stub server for the JVM (the app reads its base URL
 * once, through the Utility stand-in), the app's placeholder *.example hosts routed to it, and a
 * bounded wait that runs the main looper while background work finishes.
 */
public final class Harness {
    private static StubServer server;

    private Harness() {
    }

    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("schoolmates.api", server.baseUrl());
        }
        if (HttpRequestTask.client.interceptors().isEmpty()) {
            final int port = server.port();
            HttpRequestTask.client.interceptors().add(new Interceptor() {
                @Override
                public com.squareup.okhttp.Response intercept(Chain chain) throws java.io.IOException {
                    Request request = chain.request();
                    HttpUrl url = request.httpUrl();
                    if (url.host().endsWith(".example")) {
                        request = request.newBuilder()
                                .url(url.newBuilder().scheme("http").host("127.0.0.1").port(port).build())
                                .header("X-Original-Host", url.host())
                                .build();
                    }
                    return chain.proceed(request);
                }
            });
        }
        return server;
    }

    /**
     * Calls one RPC on the stub server as another client would (not through the app): returns the
     * whole reply, {"result","body"} or {"result":false,"message":{"code"}}.
     */
    public static JsonObject rpc(String token, String function, Object... args) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "api_v1").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (token != null) {
                c.setRequestProperty("Auth-Token", token);
            }
            JsonObject body = new JsonObject();
            body.addProperty("function", function);
            body.add("args", new Gson().toJsonTree(args, Object[].class).getAsJsonArray());
            body.add("kwargs", new JsonObject());
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return JsonParser.parseString(scanner.hasNext() ? scanner.next() : "{}").getAsJsonObject();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers a user on the stub server (name from the e-mail) and returns its token from auth. */
    public static String register(String email) {
        rpc(null, "register", email, "secret123", null, email.substring(0, email.indexOf('@')), "female",
                "2000-01-02", new JsonArray(), 0, "", 0, 0, 0, new JsonObject());
        return rpc(null, "auth", email, "secret123").getAsJsonObject("body").get("token").getAsString();
    }

    /**
     * Signs the app in as a new user past the first-login steps, as LoginActivity leaves it: the
     * token, e-mail and uid stored. Returns the token.
     */
    public static String signIn(Context context, String email) {
        String token = register(email);
        rpc(token, "update_first_login", false);
        long uid = rpc(token, "get_user_info").getAsJsonObject("body").get("uid").getAsLong();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("token", token).putString("email", email).putBoolean("fb_login", false).commit();
        AppUtils.saveUid(context, uid);
        AppUtils.markFirstUseDone(context);
        // An earlier test's logout leaves this set until LoginActivity runs.
        AppUtils.loggingOut = false;
        // Likewise a conversation fetch that an earlier test left unfinished.
        SchoolmatesApi.isFetchingConversations = false;
        // Screens that earlier tests left open stay subscribed to the default EventBus: a new one
        // keeps them out of this test, as a new process would.
        try {
            java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // FileProvider keeps its roots from the first test's data folder; each test has its own.
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return token;
    }

    /** Runs the main looper until the condition holds, for at most timeoutMs. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
