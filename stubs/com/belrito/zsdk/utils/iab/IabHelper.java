// Stand-in for Google Play's in-app billing helper, which is not served by any registry: no Play
// activity or service is ever contacted. Setup always succeeds, purchases stay unpaid unless a
// test calls payNextPurchase() first, and paid purchases are kept as owned by this helper until
// they are consumed. Every answer is posted to the main looper, as the real helper answers
// asynchronously.
package com.belrito.zsdk.utils.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {

    private static final String TAG = IabHelper.class.getSimpleName();

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final String ITEM_TYPE_INAPP = "inapp";

    // One-shot: when set, the next purchase flow of any helper is paid.
    private static volatile boolean sPayNextPurchase;

    private final Activity mActivity;
    // Owned, not yet consumed purchases, by SKU.
    private final Map<String, Purchase> mOwned = new LinkedHashMap<>();
    private volatile boolean mSetupDone;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * The public key is ignored, so no purchase signature is ever checked here, whereas the helper
     * this imitates verifies purchases against it.
     */
    public IabHelper(Activity activity, String base64PublicKey) {
        mActivity = activity;
    }

    /**
     * Makes the next purchase flow (of any helper) succeed as paid. The flag is cleared by that
     * purchase.
     */
    public static void payNextPurchase() {
        sPayNextPurchase = true;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Log.d(TAG, "startSetup");
        // Like the connection to the billing service, setup is done only when its answer comes.
        post(() -> {
            mSetupDone = true;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful (billing stand-in)"));
        });
    }

    /**
     * Answers with the purchases this helper holds as owned and not yet consumed.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        Log.d(TAG, "queryInventoryAsync");
        final Inventory inventory = new Inventory();
        synchronized (mOwned) {
            for (Purchase purchase : mOwned.values()) {
                inventory.addPurchase(purchase);
            }
        }
        post(() -> listener.onQueryInventoryFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful (billing stand-in)"), inventory));
    }

    /**
     * Unpaid by default: answers BILLING_RESPONSE_RESULT_ERROR and a null purchase. After
     * payNextPurchase() it answers success with a new purchase of the SKU, now owned.
     */
    public void launchPurchaseFlowWithRetry(String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        Log.d(TAG, "launchPurchaseFlowWithRetry: sku=" + sku + " requestCode=" + requestCode);
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Payment not completed (billing stand-in)");
        Purchase purchase = null;
        if (sPayNextPurchase) {
            try {
                JSONObject json = new JSONObject();
                json.put("orderId", "GPA." + UUID.randomUUID());
                json.put("productId", sku);
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseToken", UUID.randomUUID().toString());
                purchase = new Purchase(ITEM_TYPE_INAPP, json.toString(), "stand-in-signature");
                synchronized (mOwned) {
                    mOwned.put(sku, purchase);
                }
                sPayNextPurchase = false;
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "launchPurchaseFlowWithRetry: " + result);
        final IabResult answer = result;
        final Purchase answerPurchase = purchase;
        post(() -> listener.onIabPurchaseFinished(answer, answerPurchase));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IabResult result = consume(purchase);
        post(() -> listener.onConsumeFinished(purchase, result));
    }

    public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        final List<Purchase> consumed = new ArrayList<>(purchases);
        final List<IabResult> results = new ArrayList<>();
        for (Purchase purchase : consumed) {
            results.add(consume(purchase));
        }
        post(() -> listener.onConsumeMultiFinished(consumed, results));
    }

    /**
     * No Play activity is ever started, so there is no result to handle.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "handleActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);
        return false;
    }

    private IabResult consume(Purchase purchase) {
        Log.d(TAG, "consume: " + purchase.getSku());
        synchronized (mOwned) {
            mOwned.remove(purchase.getSku());
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
    }

    private void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
