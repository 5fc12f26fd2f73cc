/*
 * Parses a placement's real-time bidding settings into a list of endpoints, each with a URL, tag
 * id and set of supported media types. The auction reads the endpoints to decide how many bid
 * requests to send and which impression objects to build.
 */
package com.renlarix.sdk.internal;

import com.renlarix.sdk.StabilityHelper;
import com.renlarix.sdk.rtb.MfxMediaType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RtbPlacement extends BasePlacement {
    protected List<RtbEndpoint> endpoints;

    RtbPlacement(String placementId, String name) throws Throwable {
        super(placementId, name);
    }

    RtbPlacement(String placementId, JSONObject placementJson) throws Throwable {
        super(placementId, placementJson);
    }

    /**
     * Replaces any previous endpoints; if an entry fails to parse, the exception propagates and
     * only the entries before it remain.
     */
    void createEndpoints(JSONArray endpoints) throws Throwable {
        this.endpoints = new ArrayList<>();
        int nEndPoints = endpoints.length();
        for (int i = 0; i < nEndPoints; i++) {
            JSONObject openRtbEndpoint = endpoints.getJSONObject(i);
            RtbEndpoint endpoint = new RtbEndpoint(openRtbEndpoint);
            this.endpoints.add(endpoint);
        }
    }

    public List<RtbEndpoint> getAllEndpoints() {
        return endpoints;
    }

    /**
     * Returns the first endpoint with an equal tag id, or null if none matches.
     */
    public RtbEndpoint getEndpointByTagId(String tagId) {
        for (RtbEndpoint endpoint : this.endpoints) {
            if (endpoint.tagId.equals(tagId)) {
                return endpoint;
            }
        }

        return null;
    }

    @Override
    void processJsonImpl(JSONObject placementJson) throws Throwable {
        // A missing openrtb object or endpoints array is logged instead of thrown, leaving
        // endpoints null or partly filled.
        try {
            JSONObject openRtb = placementJson.getJSONObject("openrtb");
            JSONArray jsonEndpoints = openRtb.getJSONArray("endpoints");
            createEndpoints(jsonEndpoints);
        } catch (Throwable exception) {
            StabilityHelper.logException(this, exception);
        }
    }

    public class RtbEndpoint {
        String url;
        String tagId;
        Set<MfxMediaType> mediaTypes;

        RtbEndpoint(JSONObject openRtbEndpoint) throws Throwable {
            this.url = openRtbEndpoint.getString("url");
            // The value is converted with toString, so a numeric tagid is accepted as well as a
            // string.
            this.tagId = openRtbEndpoint.get("tagid").toString();
            mediaTypes = new HashSet<>();

            JSONArray mediaTypeNames = openRtbEndpoint.getJSONArray("media_types");
            // Unknown media type names are dropped, and the set collapses duplicates.
            for (int i = 0; i < mediaTypeNames.length(); i++) {
                MfxMediaType mediaType = MfxMediaType.fromValue(mediaTypeNames.getString(i));
                if (mediaType != null) {
                    mediaTypes.add(mediaType);
                }
            }
        }

        /**
         * Order follows the hash set's iteration, not the order in the JSON.
         */
        public List<String> getMediaTypesNames() {
            List<String> mediaTypesList = new ArrayList<>();
            for (MfxMediaType mediaType : mediaTypes) {
                mediaTypesList.add(mediaType.getValue());
            }

            return mediaTypesList;
        }

        public String getTagId() {
            return tagId;
        }

        public String getUrl() {
            return url;
        }

        public boolean hasBannerMediaType() throws Throwable {
            return mediaTypes.contains(MfxMediaType.BANNER);
        }

        public boolean hasVideoMediaType() throws Throwable {
            return mediaTypes.contains(MfxMediaType.VIDEO);
        }
    }
}
