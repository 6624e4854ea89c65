/*
 * Lets the user pick a photo and passes it to the editing screen; when asked to, it also runs the
 * pro purchase through Play Billing. onCreate wires the picker button and opens a billing
 * connection. Once setup succeeds, it refreshes the static isProVersion from owned in-app
 * purchases and, in purchase mode, queries the pro product and launches the billing flow. Setup
 * failure, disconnect, a missing product, a failed launch, a cancelled or pending purchase, and a
 * finished acknowledgement all end in finishPurchase. finishPurchase sets the activity result and
 * finishes only in purchase mode. isProVersion is the flag BaseActivity.askForPro reads.
 */
package co.beltatro.panoramasplit;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/**
 * The launcher: lets the user choose a photo and opens it in MainActivity. Started with the
 * "startPurchase" extra, it runs the purchase of the pro item through Play Billing instead and
 * finishes with RESULT_OK only when the item is bought.
 */
public class StartActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /** Follows what the user owns, as Play Billing reports it. */
    public static boolean isProVersion = false;

    /**
     * The details query and findPro both match on this id; a product the store does not return
     * gives an empty details list, which ends a purchase run as cancelled.
     */
    static final String PRO_PRODUCT_ID = "pro_version";
    /**
     * Lets onActivityResult tell the picker's result apart from any other.
     */
    private static final int PICK_IMAGE_REQUEST_CODE = 1;

    private BillingClient billingClient;
    /**
     * Read once in onCreate, with a missing extra meaning false; when false, finishPurchase
     * ignores every billing outcome, so a plain launch never sets a result or finishes because of
     * billing.
     */
    private boolean startPurchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        startPurchase = getIntent().getBooleanExtra("startPurchase", false);

        findViewById(R.id.choosePhotoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_GET_CONTENT with an image MIME type lets any content provider offer a
                // photo; the choice comes back in onActivityResult under PICK_IMAGE_REQUEST_CODE.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
            }
        });

        // This activity is the PurchasesUpdatedListener, so the outcome of launchBillingFlow
        // arrives in onPurchasesUpdated; the library's builder needs enablePendingPurchases before
        // build.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Setup failed: a purchase run ends as cancelled, and isProVersion keeps whatever
                // value it already had.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e("Billing", billingResult.getDebugMessage());
                    finishPurchase(false);
                    return;
                }
                // Ownership is refreshed on every successful connection, so a purchase made
                // earlier is picked up; this query and the purchase launch run independently,
                // neither waiting for the other.
                queryOwnedPurchases();
                if (startPurchase) {
                    launchPurchase();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection ends a purchase run as cancelled; nothing reconnects.
                finishPurchase(false);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick stays on this screen.
        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent intent = new Intent(this, MainActivity.class);
            // The URI goes over as a string; finish() then removes this screen, so it is not
            // returned to on back.
            intent.putExtra("imageUri", data.getData().toString());
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the billing service connection opened in onCreate.
        billingClient.endConnection();
        super.onDestroy();
    }

    private void queryOwnedPurchases() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                        // Only an OK response overwrites the flag, so a failed query never revokes
                        // pro; a pending pro purchase counts as not owned because findPro needs
                        // PURCHASED.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            isProVersion = findPro(purchases) != null;
                        }
                    }
                });
    }

    private void launchPurchase() {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRO_PRODUCT_ID)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> details) {
                        // An OK response with an empty list means the store has no such product;
                        // both cases end the run as cancelled.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                            finishPurchase(false);
                            return;
                        }
                        // Only one product was requested, so the first entry is the pro item.
                        BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(details.get(0))
                                .build();
                        BillingResult launched = billingClient.launchBillingFlow(StartActivity.this,
                                BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(params)).build());
                        // On OK the Play purchase screen is shown and the outcome comes later
                        // through onPurchasesUpdated; any other code, such as the item already
                        // being owned, ends the run here.
                        if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            finishPurchase(false);
                        }
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed response, a null list, or a list with no PURCHASED pro item (for
        // example a pending one) all give null.
        final Purchase pro = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ? findPro(purchases) : null;
        if (pro == null) {
            finishPurchase(false);
        } else if (pro.isAcknowledged()) {
            finishPurchase(true);
        } else {
            // Play refunds purchases that are not acknowledged within a few days, so a new
            // purchase counts as bought only if its acknowledgement returns OK.
            billingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(pro.getPurchaseToken()).build(),
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
                            finishPurchase(result.getResponseCode() == BillingClient.BillingResponseCode.OK);
                        }
                    });
        }
    }

    /** The bought (not pending) pro item among purchases, or null. */
    private static Purchase findPro(List<Purchase> purchases) {
        // onPurchasesUpdated may pass a null list, which gives null here.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // One purchase can cover several products, so the product list is searched for the
                // pro id.
                if (purchase.getProducts().contains(PRO_PRODUCT_ID)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /** Ends a purchase run with its result; does nothing when the photo picker started this screen. */
    private void finishPurchase(boolean bought) {
        // isFinishing also stops a second call, such as a disconnect arriving after a result was
        // already set, from setting another result.
        if (!startPurchase || isFinishing()) {
            return;
        }
        // Set before finishing, so the caller sees pro at once without waiting for the next
        // ownership query.
        if (bought) {
            isProVersion = true;
        }
        setResult(bought ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
