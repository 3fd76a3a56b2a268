/*
 * Connects the purchase screen to Google Play Billing through a BillingManager, created in
 * onCreate, which answers through the BillingManagerPurchaseDelegate callbacks. Product details,
 * purchase results and restore results each arrive in a callback that passes the work to
 * runOnUiThread before it touches products or the adapter. Rows are built only for two SKUs,
 * no-ads and multiple-files. Each confirmed purchase is saved as a boolean in the default
 * SharedPreferences and marked on the matching product. checkingPurchases and purchaseInProgress
 * are set before a billing request and cleared in its matching callback; meanwhile they block
 * restore and buy clicks.
 */
package de.obretra.bikecomputer.activities.iap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import product.IapProduct;

import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.iap.BillingManager;
import de.obretra.bikecomputer.iap.BillingManagerPurchaseDelegate;
import de.obretra.bikecomputer.views.CustomFontTextView;

import java.util.List;

import org.json.JSONException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GoogleIAPActivity extends BaseIAPActivity implements BillingManagerPurchaseDelegate {

	/**
	 * Owned by this activity: created in onCreate and destroyed in onDestroy.
	 */
	public BillingManager bm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
	    super.onCreate(savedInstanceState);
	    
	    this.bm = new BillingManager(this);
	    
	    CustomFontTextView restore =((CustomFontTextView)findViewById(R.id.restore_button));
	    restore.setOnClickListener((View.OnClickListener) (view) ->  {
		    	
	    		onRestoreClicked(view);
		    	
		    });
	    
	    
	   
	    // The adapter is bound to the inherited products list, which stays empty until onSkuList
	    // fills it.
	    productAdapter = new PurchaseAdapter(this, R.layout.product_buyable, products);
	    ListView productList = (ListView)findViewById(R.id.products_lv);
	    productList.setAdapter(productAdapter);
	    
	}
	
	 @Override
	 public void onDestroy() {
	        super.onDestroy();
	        // Teardown errors are only logged, so they cannot interrupt the rest of onDestroy.
	        try {

	        	bm.destroy();

	        } catch (Exception e) {
	        	
	            Log.e("GoogleIAP", "error onDestroy",e);
	        }
	    }
	
	 /**
	  * Restore is refused while billing is not ready or a purchase is running. Otherwise it sets
	  * checkingPurchases and queries owned purchases, and the answer arrives in onPurchases.
	  */
	 private void onRestoreClicked(View view) {
	        if (!bm.isReady()) {
	           
	        	showToast(getString(R.string.iap_setup_incomplete));
	            return;
	        }

	        if (purchaseInProgress) {
	            showToast(getString(R.string.fetching_data));
	            return;
	        }
	        checkingPurchases = true;
	        bm.queryPurchases();
	    }
	

	/**
	 * The Adapter which runs the purchases
	 */
	class PurchaseAdapter extends ProductAdapter {


		/**
		 * instantiates a new Purchase Adapter using the same parameters as its super
		 * @param context
		 * @param textViewResourceId
		 * @param objects
		 */
		public PurchaseAdapter(Context context, int textViewResourceId,
				List<IapProduct> objects) {
			super(context, textViewResourceId, objects);
			
		}
		
		/**
		 * The checks run in order, first a pending restore and then billing readiness, and only
		 * after both pass is purchaseInProgress set. The product's stored original JSON is rebuilt
		 * into SkuDetails to start the flow.
		 */
		@Override
		public void buyProduct(IapProduct product) {

			if (checkingPurchases) {
				
				showToast(getString(R.string.fetching_data));
	            return;
			}
			
			if (!bm.isReady()) {
				
	            showToast(getString(R.string.iap_setup_incomplete));
	            return;
	        }

	        purchaseInProgress = true;

	        try {
	            final String json = product.getOriginalJson();
	            bm.startPurchaseFlow(GoogleIAPActivity.this, new SkuDetails(json));
	        } catch (JSONException e) {
	            Log.e("GoogleIAP","error converting product to SkuDetails");
	        }
			
		}
		
	}
	
	/**
	 * An already-owned result is turned into a restore: the purchase flag is cleared and owned
	 * purchases are queried, so onPurchases records the item.
	 */
	@Override
	public void onAlreadyOwned() {
		
        purchaseInProgress = false;
        checkingPurchases = true;
        bm.queryPurchases();
		
	}

	/**
	 * The result goes through runOnUiThread, because handlePurchase changes products and notifies
	 * the adapter.
	 */
	@Override
	public void onPurchased(@NotNull final Purchase purchase) {
		
	    purchaseInProgress = false;
	    runOnUiThread(() -> handlePurchase(purchase));

	}

	@Override
	public void onPurchases(@Nullable final List<? extends Purchase> purchases) {
		
	    // Cleared before the UI work, so rows redraw with their normal layouts when the adapter is
	    // notified.
	    checkingPurchases = false;
	    runOnUiThread(() -> {

            handlePurchases(purchases);
        });
		
	}

	@Override
	public void onSkuList(@Nullable final List<? extends SkuDetails> mSkuDetailsList) {
		
        runOnUiThread(() -> handleSkuDetails(mSkuDetailsList));
		
	}

	/**
	 * Ignores null purchases and any purchase whose state is not PURCHASED, such as a pending one.
	 * The SKU checks are an else-if, so a purchase listing both SKUs saves only no-ads.
	 */
	private void handlePurchase(final Purchase purchase) {
		
		if(purchase == null || purchase.getSkus() == null
				|| purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
			return;
		}
        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

        if(purchase.getSkus().contains("de.obretra.bikecomputer.noads")) {

            saveNoAdsPurchase(prefs);

        } else if(purchase.getSkus().contains("de.obretra.bikecomputer.multiplefiles")) {

            saveMultiFilesPurchase(prefs);
        }
        productAdapter.notifyDataSetChanged();
		
	}

	/**
	 * A null list is treated as a failed query and an empty list as nothing owned; each case shows
	 * its own toast. Each confirmed purchase is saved the same way as in handlePurchase.
	 */
	private void handlePurchases(@Nullable final List<? extends Purchase> purchases) {
		
		if(purchases != null) {

            final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

            if(purchases.size() > 0) {

                for (final Purchase p : purchases) {

                    if(p.getSkus() == null || p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }

                    if(p.getSkus().contains("de.obretra.bikecomputer.noads")) {

                        saveNoAdsPurchase(prefs);

                    } else if(p.getSkus().contains("de.obretra.bikecomputer.multiplefiles")) {

                        saveMultiFilesPurchase(prefs);
                    }
                    productAdapter.notifyDataSetChanged();
                }

            } else {

                showToast(getString(R.string.iap_no_purchases));
            }

        } else {

            showToast(getString(R.string.iap_error_querying));
        }
		
	}

	private void  handleSkuDetails(@Nullable final List<? extends SkuDetails> mSkuDetailsList) {
		
		// Cleared before rebuilding, even when mSkuDetailsList is null, and in that case the
		// adapter is not notified.
		products.clear();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Purchased state comes from the saved preferences rather than from the SKU details, so a
        // product already recorded shows as bought before any restore query.
        final boolean multiple = prefs.getBoolean("de.obretra.bikecomputer.has_mult_maps", false);
        final boolean noAd = prefs.getBoolean("de.obretra.bikecomputer.has_no_ads", false);


        if(mSkuDetailsList != null)  {
        
        	// Only the two known SKUs become products, and any other SKU is skipped. Titles come
        	// from string resources, while the price and JSON come from the SKU details.
        	for(final SkuDetails skuDetails : mSkuDetailsList){
           	
        		if(skuDetails.getSku().equals("de.obretra.bikecomputer.noads")){
           		
        			final IapProduct ip = new IapProduct(getString(R.string.iap_product_no_ads),skuDetails.getPrice(),"de.obretra.bikecomputer.noads",skuDetails.getOriginalJson(),noAd);
        			products.add(ip);
        		
        		}else if(skuDetails.getSku().equals("de.obretra.bikecomputer.multiplefiles")){
           		
        			final IapProduct mf = new IapProduct(getString(R.string.iap_product_mult_files),skuDetails.getPrice(),"de.obretra.bikecomputer.multiplefiles",skuDetails.getOriginalJson(),multiple);
        			products.add(mf);
        		
        		}
        	}
        	productAdapter.notifyDataSetChanged();	
        }else{
        
        	Log.w("GoogleIAP", "sku list empty");
        }
		
	}

	/**
	 * Saves the flag and marks the product. When returnFileResult is true, the activity finishes
	 * with RESULT_OK and passes filePath back if one was given; when it is false, the screen stays
	 * open.
	 */
	public final void saveMultiFilesPurchase(final SharedPreferences.Editor prefs) {
		
		prefs.putBoolean("de.obretra.bikecomputer.has_mult_maps", true).apply();

	    for (IapProduct product : products) {
	        if (product.getSku().equals("de.obretra.bikecomputer.multiplefiles")) {
	            product.setPurchased();
	        }
	    }
	    
	    if(returnFileResult ){
	    	
	    	Intent intent = new Intent();
		    
			if(this.filePath != null){

				intent.putExtra("PARAM_DESIRED_FILEPATH", filePath);
			}
			
			// Activity finished ok, return the data
			setResult(RESULT_OK, intent);
			// kills this activity and return
			finish();
	    }
	}
	
	/**
	 * Same as saveMultiFilesPurchase but for the no-ads SKU, and it never finishes the activity.
	 */
	public final void saveNoAdsPurchase(final SharedPreferences.Editor prefs) {
		
		prefs.putBoolean("de.obretra.bikecomputer.has_no_ads", true).apply();

		for (IapProduct product : products) {
	        if (product.getSku().equals("de.obretra.bikecomputer.noads")) {
	            product.setPurchased();
	        }
	    }
		
	    prefs.apply();
		
	}
}
