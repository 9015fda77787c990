package es.fenralio.schoolmates;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collection of simple {@link #optString(JSONObject, String)},
 * {@link #optInteger(JSONObject, String)}, {@link #optLong(JSONObject, String)} and
 * {@link #optBoolean(JSONObject, String)} methods for JSON responses to simplify (eliminate)
 * {@link JSONException} catches
 * and to ensure <code>null</code> is returned for {@link JSONObject#isNull(String)} values.
 */
public final class JsonOptions {

    /**
     * Returns the value mapped by {@code name} if it exists, otherwise returns {@code null}.
     *
     * @return The value, {@code null} if unspecified value is null, has the wrong type, or otherwise
     *         failed to {@code getXYZ()}.
     */
    public static Integer optInteger(final JSONObject jsonObject, final String name) {
        // isNull is true both for a missing key and for a JSON null, so both give null. jsonObject
        // itself must not be null.
        if (jsonObject.isNull(name)) {
            return null;
        }
        try {
            // getInt also converts numeric strings and truncates doubles. Non-numeric values throw
            // and become null.
            return jsonObject.getInt(name);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns the value mapped by {@code name} if it exists, otherwise returns {@code null}.
     *
     * @return The value, {@code null} if unspecified value is null, has the wrong type, or otherwise
     *         failed to {@code getXYZ()}.
     */
    public static Long optLong(final JSONObject jsonObject, final String name) {
        if (jsonObject.isNull(name)) {
            return null;
        }
        try {
            // Like getInt, this also converts numeric strings.
            return jsonObject.getLong(name);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns the value mapped by {@code name} if it exists, otherwise returns {@code null}.
     *
     * @return The value, {@code null} if unspecified value is null, has the wrong type, or otherwise
     *         failed to {@code getXYZ()}.
     */
    public static String optString(final JSONObject jsonObject, final String name) {
        if (jsonObject.isNull(name)) {
            return null;
        }
        try {
            // Non-string values such as numbers are turned into their string form, not rejected.
            return jsonObject.getString(name);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns the value mapped by {@code name} if it exists, otherwise returns {@code null}.
     *
     * @return The value, {@code null} if unspecified value is null, has the wrong type, or otherwise
     *         failed to {@code getXYZ()}.
     */
    public static Boolean optBoolean(final JSONObject jsonObject, final String name) {
        if (jsonObject.isNull(name)) {
            return null;
        }
        try {
            // Also accepts the strings "true" and "false", ignoring case.
            return jsonObject.getBoolean(name);
        } catch (JSONException e) {
            return null;
        }
    }
}
