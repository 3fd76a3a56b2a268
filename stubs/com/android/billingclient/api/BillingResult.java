/* Stand-in for Google Play Billing, which no registry here serves: the store answers unpaid. */
package com.android.billingclient.api;

public class BillingResult {

    final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult " + responseCode;
    }
}
