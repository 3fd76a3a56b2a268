/*
 * Shows two in-app products, no ads and multiple map files, and keeps whether each is owned in
 * default preferences under has_no_ads and has_mult_maps. onCreate fills the list from those
 * flags, registers this activity as the PurchasingService listener and binds an
 * AmazonProductAdapter. It marks every product unavailable when the store is not detected or the
 * device is offline. onResume asks the service for product data, user data and purchase updates;
 * the listener callbacks then rebuild or mark the shared products list and refresh the adapter.
 * The adapter sets pendingSku before a purchase and onPurchaseResponse uses it, while the restore
 * button arms a 30 second refreshTimeout that onPurchaseUpdatesResponse cancels.
 */
package de.obretra.bikecomputer.activities.iap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import product.IapProduct;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.views.CustomFontTextView;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonIAPActivity extends BaseIAPActivity implements PurchasingListener {

    /**
     * Holds the store account's user id and marketplace; kept in userData.
     */
    public class UserData {

        public final String userId;
        public final String marketplace;

        public UserData(String userId, String marketplace) {
            this.userId = userId;
            this.marketplace = marketplace;
        }

        public String getUserId() {
            return userId;
        }
    }

    /**
     * Null when no user is known or the last user data request failed.
     */
    public UserData userData;

    /**
     * Set in onCreate. When false, products are marked unavailable and the restore button shows a
     * warning toast.
     */
    public boolean isAmazonStore = false;

    public Handler handler;

    /**
     * SKU of the purchase in flight, set by AmazonProductAdapter.buyProduct. A successful or
     * already-purchased response clears it.
     */
    public String pendingSku;

    /**
     * Fires 30 seconds after a restore request. If checkingPurchases is still true then no updates
     * response has arrived, so every product is marked unavailable and the check ends. The work
     * runs on the UI thread because it changes the adapter's data.
     */
    public Runnable refreshTimeout = new Runnable() {
        @Override
        public void run() {
            if (checkingPurchases) {
                AmazonIAPActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (IapProduct prod : products) {
                            prod.setUnavailable();
                        }
                        checkingPurchases = false;
                        productAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * Replaces userData only when the user id changes. Receiving "A" again with another
     * marketplace keeps the old object, "B" replaces it, and a null id clears it.
     */
    public void updateUserData(String userId, String marketplace) {

        if (userId == null) {
            if (userData != null) {
                userData = null;
            }
        } else if (userData == null || !userId.equals(userData.getUserId())) {
            userData = new UserData(userId, marketplace);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        handler = new Handler();

        CustomFontTextView restoreBtn = findViewById(R.id.restore_button);
        restoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!App.isOnline(getBaseContext())) {
                    showToast(getString(R.string.iap_no_internet));

                }else{

                    // The toast is only a warning; the restore request still goes ahead.
                    if (!isAmazonStore) {
                        Toast.makeText(getBaseContext(), R.string.iap_amazon_not_available, Toast.LENGTH_LONG).show();
                    }

                    // Removing the old callback first keeps at most one pending timeout when the
                    // button is pressed repeatedly.
                    if (handler != null) {
                        handler.removeCallbacks(refreshTimeout); // cancel timer if one was running
                        handler.postDelayed(refreshTimeout, 30000); // 30 seconds
                    }
                    checkingPurchases = true;
                    productAdapter.notifyDataSetChanged();
                    // Passing true asks for the whole purchase history rather than only changes
                    // since the last call.
                    PurchasingService.getPurchaseUpdates(true);
                }
            }
        });
        // Placeholder entries with the price "NONE" show the saved owned state until product data
        // arrives.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hasM = prefs.getBoolean("de.obretra.bikecomputer.has_mult_maps", false);
        boolean hasA = prefs.getBoolean("de.obretra.bikecomputer.has_no_ads", false);

        IapProduct noAds = new IapProduct(getString(R.string.iap_product_no_ads),
                "NONE",
                "com.example.bikecomputer.noads",
                hasA
        );


        IapProduct multFiles = new IapProduct(getString(R.string.iap_product_mult_files),
                "NONE",
                "com.example.bikecomputer.multiplefiles",
                hasM
        );


        products.add(noAds);
        products.add(multFiles);

        // Registered before onResume issues its requests, so the responses reach this activity.
        PurchasingService.registerListener(getApplicationContext(), this);

        productAdapter = new AmazonProductAdapter(this, this, R.layout.product_buyable, products);

        ListView productList = findViewById(R.id.products_lv);
        productList.setAdapter(productAdapter);

        // The store counts as present when the installer is com.amazon.venezia or, failing that,
        // when any installed package name contains "amazon".
        try {
            PackageManager pm = getPackageManager();
            if (pm.getInstallerPackageName(getPackageName()) != null && pm.getInstallerPackageName(getPackageName()).equals("com.amazon.venezia")) {
                isAmazonStore = true;
            } else {
                List<ApplicationInfo> apps = pm.getInstalledApplications(0);
                for (ApplicationInfo app : apps) {
                    if (app.packageName.contains("amazon")) {
                        isAmazonStore = true;
                    }
                }
            }

            if(!isAmazonStore || !App.isOnline(getBaseContext())){

                for (IapProduct prod : products){

                    prod.setUnavailable();
                }
                productAdapter.notifyDataSetChanged();
            }

        } catch (Exception ex) {
        }

    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        // productsLoading ends whatever the status.
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();

        productsLoading = false;
        switch (status) {
            case SUCCESSFUL:
                productsLoading = false;
                // The list is rebuilt from the response. Only the two known SKUs are added and
                // other SKUs are skipped, with ownership read from preferences. A response holding
                // only one known SKU therefore leaves a single entry.
                products.clear();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                boolean hasMultMaps = prefs.getBoolean("de.obretra.bikecomputer.has_mult_maps", false);
                boolean hasNoAds = prefs.getBoolean("de.obretra.bikecomputer.has_no_ads", false);

                if (response.getProductData() != null && response.getProductData().size() > 0) {

                    for (Map.Entry<String, Product> entry : response.getProductData().entrySet()) {

                        Product product = entry.getValue();
                        String sku = entry.getKey();

                        if (sku.equals("com.example.bikecomputer.noads")) {
                            products.add(new IapProduct(product.getTitle(), product.getPrice(), sku, hasNoAds));

                        } else if(sku.equals("com.example.bikecomputer.multiplefiles")) {

                            products.add(new IapProduct(product.getTitle(), product.getPrice(), sku, hasMultMaps));

                        }
                    }
                }else {  // no product data: list the products without a price

                    IapProduct noAds = new IapProduct(getString(R.string.iap_product_no_ads),
                            "NOT_RETRIEVABLE",
                            "com.example.bikecomputer.noads",
                            hasNoAds
                    );


                    IapProduct multFiles = new IapProduct(getString(R.string.iap_product_mult_files),
                            "NOT_RETRIEVABLE",
                            "com.example.bikecomputer.multiplefiles",
                            hasMultMaps
                    );
                    products.add(noAds);
                    products.add(multFiles);
                }
                break;

            // FAILED and NOT_SUPPORTED keep the current entries but mark each one unavailable.
            case FAILED:
                showToast(getString(R.string.iap_check_amazon_logged));
                for (IapProduct prod : products) {
                    prod.setUnavailable();
                }
                break;

            case NOT_SUPPORTED:
                showToast(getString(R.string.iap_error_querying));
                for (IapProduct prod : products) {
                    prod.setUnavailable();
                }
                break;
        }

        productAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {

        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();

        switch (status) {
            case SUCCESSFUL:

                final Receipt receipt = response.getReceipt();

                // On success the user data is updated, the receipt is reported as fulfilled, and
                // its SKU is saved as owned before pendingSku is cleared.
                updateUserData(response.getUserData().getUserId(), response.getUserData().getMarketplace());

                // send notification to Amazon:
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

                savePurchase(receipt.getSku());

                pendingSku = null;

                productAdapter.notifyDataSetChanged();

                // Buying multiple map files returns to the caller with RESULT_OK when
                // returnFileResult is set. filePath is passed back as PARAM_DESIRED_FILEPATH when
                // it is present.
                if(receipt.getSku().equals("com.example.bikecomputer.multiplefiles")){

                    if(returnFileResult) {

                        Intent result = new Intent();

                        if(filePath != null){
                            result.putExtra("PARAM_DESIRED_FILEPATH", filePath);
                        }

                        setResult(RESULT_OK, result);

                        finish();
                    }
                }

                break;

            // This branch reads no receipt. It saves the SKU stored by buyProduct, and does
            // nothing when none is pending.
            case ALREADY_PURCHASED:

                if (pendingSku != null) {

                    savePurchase(pendingSku);

                    pendingSku = null;
                }
                break;

            // These statuses leave pendingSku unchanged.
            case FAILED:
            case NOT_SUPPORTED:
                showToast(getString(R.string.iap_purchase_failed));
                break;
        }

        productAdapter.notifyDataSetChanged();
    }

    /**
     * Maps a SKU to its preference flag and sets that flag to true. An unknown SKU leaves
     * preferences unchanged, and no flag is ever cleared here.
     */
    public final void savePurchase(String sku) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor edit = prefs.edit();

        if (sku.equals("com.example.bikecomputer.noads")) {
            edit.putBoolean("de.obretra.bikecomputer.has_no_ads", true);

        } else if (sku.equals("com.example.bikecomputer.multiplefiles")) {

            edit.putBoolean("de.obretra.bikecomputer.has_mult_maps", true);
        }
        edit.apply();
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // Any updates response ends the restore check and cancels its timeout, so the timeout can
        // no longer mark products unavailable.
        checkingPurchases = false;

        if (handler != null) {
            handler.removeCallbacks(refreshTimeout); // cancel timer if one was running
        }

        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:

                updateUserData(response.getUserData().getUserId(), response.getUserData().getMarketplace());

                if (response.getReceipts() != null && response.getReceipts().size() > 0) {
                    // Each receipt's SKU is saved, and matching products in the current list are
                    // marked purchased. Receipts for SKUs outside the list still go to
                    // savePurchase, which ignores unknown ones.
                    for (Receipt receipt : response.getReceipts()) {
                        savePurchase(receipt.getSku());

                        // mark previously purchased items
                        for (IapProduct prod : products) {
                            if (prod.getSku().equals(receipt.getSku())) {
                                prod.setPurchased();
                            }
                        }
                    }
                }

                // more receipts are available
                if (response.hasMore()) {
                    // Fetches the next page; false continues from where the previous page ended.
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;

            case NOT_SUPPORTED:
                showToast(getString(R.string.iap_error_querying));
                break;

            case FAILED:
                showToast(getString(R.string.iap_check_amazon_logged));
                for (IapProduct prod : products) {
                    prod.setUnavailable();
                }
                break;
        }

        productAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // These requests are issued on every resume. Product data is asked for the SKUs of
        // whatever list is current, so after a successful load the same two SKUs are requested
        // again.
        Set<String> skuSet = new HashSet<>();
        for (IapProduct prod : products) {
            skuSet.add(prod.getSku());
        }

        PurchasingService.getProductData(skuSet);
        productsLoading = true;


        PurchasingService.getUserData();


        PurchasingService.getPurchaseUpdates(false);
    }


    @Override
    public void onUserDataResponse(final UserDataResponse response) {

        final UserDataResponse.RequestStatus status = response.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
                updateUserData(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                break;

            case FAILED:
            case NOT_SUPPORTED:
                // On failure or no support, userData is cleared.
                updateUserData(null, null);
                break;
        }
    }
}
