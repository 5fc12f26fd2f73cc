package com.renlarix.sdk.internal;

import org.json.JSONObject;

/** Stand-in for the ad SDK's BasePlacement: a placement's id, name and publisher, read from its config. */
public abstract class BasePlacement {
    protected final String id;
    protected String name;
    protected String publisherId;

    BasePlacement(String id, String name) {
        this.id = id;
        this.name = name;
    }

    BasePlacement(String id, JSONObject placementJson) throws Throwable {
        this.id = id;
        this.name = placementJson.optString("name", id);
        this.publisherId = placementJson.optString("publisher_id", null);
        processJsonImpl(placementJson);
    }

    abstract void processJsonImpl(JSONObject placementJson) throws Throwable;

    public String getId() {
        return id;
    }

    public String getPublisherId() {
        return publisherId;
    }
}
