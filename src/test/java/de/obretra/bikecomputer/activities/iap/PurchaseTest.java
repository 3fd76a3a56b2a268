/*
 * Robolectric tests of the in-app purchase screens and of what a bought product unlocks. Each
 * store test opens a store activity through store, which waits for both products to load. It then
 * works the list rows with row, product and buy, and reads the outcome from the default shared
 * preferences through flag. In these tests a purchase goes through only after
 * BillingClient.approveNextPurchase; without it the buy ends with no flag set. Other tests check
 * that ads disappear under the no-ads flag, that buying multiple maps answers the map selection
 * screen, and what AmazonIAPActivity lists when no store answers.
 */
package de.obretra.bikecomputer.activities.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.Maps;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.Rides;
import de.obretra.bikecomputer.Wait;
import de.obretra.bikecomputer.activities.HistoricalSession;
import de.obretra.bikecomputer.activities.MapSelectionActivity;
import de.obretra.bikecomputer.activities.RoadActivity;
import de.obretra.bikecomputer.activities.Tracking;

import product.IapProduct;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears BillingClient's state so that an approval set up in one test cannot carry over
        // into the next.
        BillingClient.reset();
        // Installs and selects one map, so the map selection test sees two maps once it installs a
        // second one.
        Maps.select(app);
        // Written before any activity is built, because the activities read these keys when they
        // are created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREFS_SHOWCASE", false)
                .putBoolean("route_welcome", true).putBoolean("explain_mapFileSelection", true).apply();
        app.getSharedPreferences("BIKE_PREFS", 0).edit().putBoolean("bike_welcome", true).apply();
        // App's static fields are set here so that no test depends on values an earlier one left
        // behind.
        App.gpsEnabled = false;
        App.dataStore = null;
    }

    /**
     * setup() runs the activity through create, start and resume; the wait for two products means
     * callers can index products, or look one up by sku, without racing the product load.
     */
    GoogleIAPActivity store(Intent intent) {
        GoogleIAPActivity store = Robolectric.buildActivity(GoogleIAPActivity.class, intent).setup().get();
        Wait.until(() -> store.products.size() == 2);
        return store;
    }

    /**
     * Asks the adapter for a fresh row view with a null convertView instead of reading the
     * ListView's children, which need not exist without a layout pass.
     */
    static View row(BaseIAPActivity store, int position) {
        ListView list = store.findViewById(R.id.products_lv);
        return list.getAdapter().getView(position, null, list);
    }

    static IapProduct product(BaseIAPActivity store, String sku) {
        // findFirst().get() throws when no product has the sku, so a missing product fails the
        // test at once.
        return store.products.stream().filter(p -> p.getSku().equals(sku)).findFirst().get();
    }

    boolean flag(String key) {
        // A key that was never written reads as false.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, false);
    }

    void buy(BaseIAPActivity store, String sku) {
        // Maps the sku to its list position, so the click lands on that product's row whatever
        // order the products were loaded in.
        int position = store.products.indexOf(product(store, sku));
        row(store, position).findViewById(R.id.buy_product_button).performClick();
    }

    @Test
    public void googleStoreSellsNoAdsOnlyWhenThePurchaseGoesThrough() {
        GoogleIAPActivity store = store(new Intent());
        assertEquals("0.99 EUR", ((TextView) row(store, 0).findViewById(R.id.price_tv)).getText().toString());
        // Neither product starts out bought.
        assertFalse(store.products.get(0).isPurchased() || store.products.get(1).isPurchased());

        // With nothing bought, restore ends in the iap_no_purchases toast.
        store.findViewById(R.id.restore_button).performClick();
        Wait.until(() -> app.getString(R.string.iap_no_purchases).equals(ShadowToast.getTextOfLatestToast()));

        // the user cancels: nothing is bought
        buy(store, "de.obretra.bikecomputer.noads");
        // Runs the pending main-thread work, so any purchase callback has finished before the flag
        // is checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(flag("de.obretra.bikecomputer.has_no_ads"));

        BillingClient.approveNextPurchase();
        buy(store, "de.obretra.bikecomputer.noads");
        Wait.until(() -> flag("de.obretra.bikecomputer.has_no_ads"));
        assertTrue(product(store, "de.obretra.bikecomputer.noads").isPurchased());
        // Buying no-ads must not unlock multiple maps as well.
        assertFalse(flag("de.obretra.bikecomputer.has_mult_maps"));
    }

    @Test
    public void adsAreShownOnlyWithoutTheNoAdsFlag() {
        // Each of the three screens has an ad view while the no-ads flag is unset.
        assertNotNull(Robolectric.buildActivity(Tracking.class).setup().get().mAdView);
        assertNotNull(Robolectric.buildActivity(RoadActivity.class).setup().get().adView);
        // Rides.store saves a ride and returns its session; HistoricalSession gets the session's
        // id through the session_id extra.
        int ride = Rides.store(app, "Evening ride", 1_700_050_000_000L, 3).getSessionId();
        assertNotNull(Robolectric.buildActivity(HistoricalSession.class, new Intent().putExtra("session_id", ride)).setup().get().adView);

        // Set before the screens are built again, since they decide on the ad view at creation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("de.obretra.bikecomputer.has_no_ads", true).apply();
        assertNull(Robolectric.buildActivity(Tracking.class).setup().get().mAdView);
        assertNull(Robolectric.buildActivity(RoadActivity.class).setup().get().adView);
        assertNull(Robolectric.buildActivity(HistoricalSession.class, new Intent().putExtra("session_id", ride)).setup().get().adView);
    }

    @Test
    public void secondMapIsSelectedOnceMultipleMapsAreBought() throws Exception {
        // A second installed map makes two entries in the selection list.
        File second = Maps.install(app, "potsdam.map");
        MapSelectionActivity screen = Robolectric.buildActivity(MapSelectionActivity.class).setup().get();
        Wait.until(() -> screen.mapAdapter.getCount() == 2);
        // Choosing SELECT on the second map, without the multiple-maps purchase, starts an
        // activity for result with request code 2233.
        de.obretra.bikecomputer.activities.MapSelectionActivityTest.option(screen, 1,
                de.obretra.bikecomputer.adapter.MapOptionsAdapter.MapOptionCategory.SELECT);
        org.robolectric.shadows.ShadowActivity.IntentForResult gate = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(2233, gate.requestCode);

        // The store is opened with the exact intent the selection screen sent.
        GoogleIAPActivity store = store(gate.intent);
        BillingClient.approveNextPurchase();
        buy(store, "de.obretra.bikecomputer.multiplefiles");
        // After the approved purchase the store finishes by itself with RESULT_OK.
        Wait.until(store::isFinishing);
        assertTrue(flag("de.obretra.bikecomputer.has_mult_maps"));
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());

        // Robolectric does not route the result back to the selection screen, so it is handed over
        // by hand; after that both map paths are stored.
        screen.onActivityResult(2233, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        assertEquals(2, App.loadMapPaths(app).size());
        assertTrue(App.loadMapPaths(app).contains(second.getAbsolutePath()));
    }

    @Test
    public void amazonStoreAbsentShowsTheProductsWithoutPrice() {
        // With no store answering, both products are still listed, each priced NOT_RETRIEVABLE and
        // unbought, and the row's progress bar is gone.
        AmazonIAPActivity store = Robolectric.buildActivity(AmazonIAPActivity.class).setup().get();
        assertEquals(2, store.products.size());
        for (IapProduct p : store.products) {
            assertEquals("NOT_RETRIEVABLE", p.getPrice());
            assertFalse(p.isPurchased());
        }
        assertEquals(View.GONE, row(store, 0).findViewById(R.id.progressbar).getVisibility());
    }
}
