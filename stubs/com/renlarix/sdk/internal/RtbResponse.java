package com.renlarix.sdk.internal;

import com.renlarix.sdk.WinningBidInfo;
import com.renlarix.sdk.telemetry.TelemetryActionParam;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad SDK's RtbResponse: an OpenRTB BidResponse ({id, cur, seatbid[{bid[{price,
 * adm}]}]}) parsed into bids; what is wrong with it goes to errors.
 */
public class RtbResponse {
    public final List<String> errors = new ArrayList<>();
    private final List<RtbBid> bids = new ArrayList<>();

    public RtbResponse(RtbPlacement.RtbEndpoint endpoint, String body, List<TelemetryActionParam> telemetryExtras) {
        try {
            JSONObject json = new JSONObject(body);
            String currency = json.optString("cur", WinningBidInfo.DEFAULT_CURRENCY);
            JSONArray seatBids = json.optJSONArray("seatbid");
            if (seatBids == null) {
                errors.add("no seatbid");
                return;
            }
            for (int i = 0; i < seatBids.length(); i++) {
                JSONArray seatBidBids = seatBids.getJSONObject(i).optJSONArray("bid");
                for (int j = 0; seatBidBids != null && j < seatBidBids.length(); j++) {
                    JSONObject bid = seatBidBids.getJSONObject(j);
                    double price = bid.optDouble("price", 0);
                    if (price <= 0 || !bid.has("adm")) {
                        errors.add("bid " + bid.optString("id") + " has no price or adm");
                    } else {
                        bids.add(new RtbBid(endpoint, (float) price, currency, bid.getString("adm"), telemetryExtras));
                    }
                }
            }
        } catch (Throwable e) {
            errors.add(String.valueOf(e.getMessage()));
        }
    }

    public boolean isValid() {
        return !bids.isEmpty();
    }

    /** The first of the highest-priced bids, or null without bids. */
    public RtbBid getBidWithHighestPrice() {
        RtbBid best = null;
        for (RtbBid bid : bids) {
            if (best == null || bid.price > best.price) {
                best = bid;
            }
        }
        return best;
    }

    public static class RtbBid {
        private final RtbPlacement.RtbEndpoint endpoint;
        private final float price;
        private final String currency;
        private final String adm;
        private final List<TelemetryActionParam> telemetryExtras;

        RtbBid(RtbPlacement.RtbEndpoint endpoint, float price, String currency, String adm, List<TelemetryActionParam> extras) {
            this.endpoint = endpoint;
            this.price = price;
            this.currency = currency;
            this.adm = adm;
            this.telemetryExtras = new ArrayList<>(extras);
        }

        public RtbPlacement.RtbEndpoint getEndpoint() {
            return endpoint;
        }

        public float getPrice() {
            return price;
        }

        public String getCurrency() {
            return currency;
        }

        public String getAdm() {
            return adm;
        }

        public List<TelemetryActionParam> getTelemetryExtras() {
            return telemetryExtras;
        }
    }
}
