/*
 * Sets up the shared in-app purchase screen. It colours the status bar and action bar, reads two
 * optional launch extras, inflates the purchase layout and wires the pro button to open the
 * market. The three public flags are state that a subclass sets while it loads products, restores
 * purchases or buys. ProductAdapter reads these flags on every getView and on each buy click,
 * either to pick a row layout or to refuse a purchase with a toast. super.onCreate creates the
 * empty products list; a subclass then fills it and supplies buyProduct through a concrete
 * adapter.
 */
package de.obretra.bikecomputer.activities.iap;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.views.CustomFontTextView;

import product.IapProduct;

import java.util.ArrayList;
import java.util.List;

public class BaseIAPActivity extends AppCompatActivity {
	
	/**
	 * Read only by the buy button handler below, where it blocks buyProduct; nothing in this class
	 * sets it.
	 */
	public boolean productsLoading = false;
	/**
	 * While true, every row is drawn with the product_check layout, and buy clicks show a fetching
	 * toast instead of buying.
	 */
	public boolean checkingPurchases = false;
	/**
	 * Set by subclasses around a purchase flow; this class never reads it.
	 */
	public boolean purchaseInProgress = false; 
	
	/**
	 * Taken from the PARAM_FOR_MULT_FILES_PURCHASE extra. filePath comes from
	 * PARAM_DESIRED_FILEPATH and stays null when that extra is absent.
	 */
	public boolean returnFileResult  = false;
	public String filePath;
	public ProductAdapter productAdapter;
	
	/**
	 * the products available for purchase
	 */
	public List<IapProduct> products;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
       
		// The status bar colour and task description need API 21, so on older versions these steps
		// are skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.bikecomputerblue_dark));
            final Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher_round);
            setTaskDescription(new ActivityManager.TaskDescription(null, icon, getResources().getColor(R.color.bikecomputerblue_dark)));
            icon.recycle();
        }

        // Replaces the action bar content with a custom view that fills the whole toolbar. The
        // content insets and padding are cleared so no gap shows at the edges.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View customNav = inflater.inflate(R.layout.custom_actionbar_plain, null);
            getSupportActionBar().setCustomView(customNav);
            // The custom view's parent is cast to Toolbar, so this throws if the support action
            // bar is backed by anything else.
            final Toolbar parent = (Toolbar) customNav.getParent();
            parent.setContentInsetsAbsolute(0, 0);
            parent.setPadding(0, 0, 0, 0);
            final Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) getSupportActionBar().getCustomView().getLayoutParams();
            layoutParams.width = Toolbar.LayoutParams.MATCH_PARENT;
            layoutParams.height = Toolbar.LayoutParams.MATCH_PARENT;
            customNav.setLayoutParams(layoutParams);
        }

        // Both extras are optional; without them returnFileResult stays false and filePath stays
        // null.
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("PARAM_FOR_MULT_FILES_PURCHASE")){
        	
        	this.returnFileResult = getIntent().getExtras().getBoolean("PARAM_FOR_MULT_FILES_PURCHASE");
        }
        
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("PARAM_DESIRED_FILEPATH")){
        	
        	this.filePath = getIntent().getExtras().getString("PARAM_DESIRED_FILEPATH");
        }
        
       	// The content view must be set before the findViewById below, or the pro button lookup
       	// finds nothing.
       	setContentView(R.layout.iap_layout);
        
       	//handle pro button
       	CustomFontTextView pro = (CustomFontTextView)findViewById(R.id.get_pro_button);
		pro.setOnClickListener(new View.OnClickListener(){
	
			@Override
			public void onClick(View v) {
				
				App.openMarketPro(BaseIAPActivity.this);
			}});
		
       	// Starts empty. getCount and getItem in the adapter read this field, so no rows appear
       	// until a subclass adds products and notifies the adapter.
       	products = new ArrayList<IapProduct>();
    }
	
	public void showToast(final String txt) {
    	
        Toast.makeText(getBaseContext(),txt, Toast.LENGTH_SHORT).show();
    }
	/**
     * Adapter for the purchaseable products
     */
    public abstract class ProductAdapter extends ArrayAdapter<IapProduct> {

        /**
         * instantiates a new Product Adapter
         * @param context the context to use
         * @param textViewResourceId the layout to use
         * @param objects the products to be displayed
         */
        public ProductAdapter(Context context, int textViewResourceId, List<IapProduct> objects) {
            // The list is handed to ArrayAdapter, but getView, getItem and getCount below all read
            // the activity's products field instead.
            super(context, textViewResourceId, objects);

        }

		/**
		 * Picks one of four row layouts: product_check for every row while checkingPurchases is
		 * set, product_bought for purchased products, product_unknown_price when the price is NONE
		 * or NOT_RETRIEVABLE, and product_buyable otherwise. Only the last two get a buy button.
		 * convertView is ignored, so each call inflates a new row.
		 */
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final IapProduct product = products.get(position);

            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View v;
            if(checkingPurchases) {
                v = inflater.inflate(R.layout.product_check, parent, false);
                final TextView productTV = (TextView) v.findViewById(R.id.product_tv);
                productTV.setText(product.getTitle());

            } else if(product.isPurchased()) {
                v = inflater.inflate(R.layout.product_bought, parent, false);
                final TextView productTV = (TextView) v.findViewById(R.id.product_tv);
                productTV.setText(product.getTitle());
            } else {
                if(product.getPrice().equals("NONE") || product.getPrice().equals("NOT_RETRIEVABLE")) {
                    v = inflater.inflate(R.layout.product_unknown_price, parent, false);
                    // For NOT_RETRIEVABLE the progress bar is hidden; for NONE it stays visible.
                    if(product.getPrice().equals("NOT_RETRIEVABLE")){
                        v.findViewById(R.id.progressbar).setVisibility(View.GONE);
                    }
                } else {
                    v = inflater.inflate(R.layout.product_buyable, parent, false);
                    final TextView priceTV = (TextView) v.findViewById(R.id.price_tv);
                    priceTV.setText(product.getPrice());

                }

                final TextView productTV = (TextView) v.findViewById(R.id.product_tv);
                productTV.setText(product.getTitle());

                // Both price branches reach this lookup, so the unknown-price layout must also
                // contain buy_product_button.
                final CustomFontTextView buyButton = (CustomFontTextView) v.findViewById(R.id.buy_product_button);
                buyButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // The flags are read when the click happens, not when the row was built,
                        // so they reflect the current loading state.
                        if (productsLoading || checkingPurchases) {
                        	
                        	showToast(getString(R.string.fetching_data));
                            
                        } else {
                            buyProduct(product);
                        }
                    }
                });
            }
            return v;
        }

        @Override
        public IapProduct getItem(int position) {
            return products.get(position);
        }

        @Override
        public int getCount() {
            return products.size();
        }

        /**
         * method to be performed if the data is retrieved successfully and the user 
         * wants to purchase something
         * @param product the product to be purchased
         */
        public abstract void  buyProduct(final IapProduct product);


    }

}
