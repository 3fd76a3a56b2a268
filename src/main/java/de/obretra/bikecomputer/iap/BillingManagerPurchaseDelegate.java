/*
 * Declares the callbacks that billing code uses to report a finished purchase, an item that is
 * already owned, and the lists of product details and purchases, either of which may be null.
 */
package de.obretra.bikecomputer.iap;

import androidx.annotation.Keep;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Keep
public interface BillingManagerPurchaseDelegate {

    void onPurchased(@NotNull Purchase purchase);

    void onAlreadyOwned();
    void onSkuList(@Nullable List<? extends SkuDetails> skuDetailsList);
    void onPurchases(@Nullable List<? extends Purchase> purchaseList);
}
