/* Stand-in for Google Play Billing, which no registry here serves: the store answers unpaid. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    final String json;
    final JSONObject parsed;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        this.parsed = new JSONObject(json);
    }

    /**
     * The real SkuDetails has no such constructor; the stub store uses it to build details from a
     * SKU, type and price.
     */
    SkuDetails(String sku, String type, String price) {
        this(toJson(sku, type, price));
    }

    private SkuDetails(JSONObject o) {
        this.json = o.toString();
        this.parsed = o;
    }

    static JSONObject toJson(String sku, String type, String price) {
        try {
            return new JSONObject().put("productId", sku).put("type", type).put("price", price);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getSku() {
        return parsed.optString("productId");
    }

    public String getPrice() {
        return parsed.optString("price");
    }

    public String getOriginalJson() {
        return json;
    }

    @Override
    public String toString() {
        return "SkuDetails " + json;
    }
}
