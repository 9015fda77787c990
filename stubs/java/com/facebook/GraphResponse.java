/*
 * Stand-in for com.facebook.GraphResponse of the Facebook SDK (not available here).
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest request;
    private final JSONObject graphObject;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject graphObject, FacebookRequestError error) {
        this.request = request;
        this.graphObject = graphObject;
        this.error = error;
    }

    public final JSONObject getJSONObject() {
        return graphObject;
    }

    /**
     * The SDK class also has getRequest; this stub keeps the request but gives it no getter.
     */
    public final FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + graphObject + ", error: " + error + "}";
    }
}
