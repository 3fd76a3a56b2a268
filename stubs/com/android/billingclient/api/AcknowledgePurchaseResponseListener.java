/* Stand-in for Google Play Billing, which no registry here serves: the store answers unpaid. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
