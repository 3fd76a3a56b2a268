/*
 * Product list adapter whose buy action starts an Amazon purchase for the chosen product, or shows
 * a no-internet toast when offline.
 */
package de.obretra.bikecomputer.activities.iap;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;

import product.IapProduct;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;

import java.util.List;

public class AmazonProductAdapter extends BaseIAPActivity.ProductAdapter {

    private AmazonIAPActivity activity;

    public AmazonProductAdapter(AmazonIAPActivity activity, Context context, int resourceId,List<IapProduct> products) {
        // ProductAdapter is an inner class of BaseIAPActivity, so its constructor needs the
        // enclosing activity as a qualifier.
        activity.super(context, resourceId, products);
        this.activity = activity;

    }

    /**
     * pendingSku is set before the purchase starts so that AmazonIAPActivity can save it on an
     * ALREADY_PURCHASED response.
     */
    @Override
    public void buyProduct(IapProduct prod) {
        if (!App.isOnline(activity.getBaseContext())) {
            activity.showToast( activity.getString(R.string.iap_no_internet));

        }else {
            // save the pending SKU.
            activity.pendingSku = prod.getSku();
            // initiate the purchase

            PurchasingService.purchase(prod.getSku());
        }
    }


}
