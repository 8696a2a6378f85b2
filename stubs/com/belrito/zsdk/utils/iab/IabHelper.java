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

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {

    private static final String TAG = IabHelper.class.getSimpleName();

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final String SIGNATURE = "stand-in-signature";

    // One-shot: when set, the next purchase flow of any helper is paid.
    private static volatile boolean sPayNextPurchase;

    private final Activity mActivity;
    private final String mBase64PublicKey;
    private final SecureRandom mRandom = new SecureRandom();
    // Owned, not yet consumed purchases, by SKU.
    private final Map<String, Purchase> mOwned = new LinkedHashMap<>();
    private volatile boolean mSetupDone;
    private volatile boolean mDisposed;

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

    public IabHelper(Activity activity, String base64PublicKey) {
        mActivity = activity;
        mBase64PublicKey = base64PublicKey;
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
            IabResult result;
            if (mDisposed) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "IabHelper was disposed (billing stand-in)");
            } else {
                mSetupDone = true;
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful (billing stand-in)");
            }
            if (listener != null) {
                listener.onIabSetupFinished(result);
            }
        });
    }

    /**
     * Answers with the purchases this helper holds as owned and not yet consumed.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        Log.d(TAG, "queryInventoryAsync");
        final IabResult result;
        final Inventory inventory;
        IabResult notReady = checkReady("queryInventory");
        if (notReady != null) {
            result = notReady;
            inventory = null;
        } else {
            inventory = new Inventory();
            synchronized (mOwned) {
                for (Purchase purchase : mOwned.values()) {
                    inventory.addPurchase(purchase);
                }
            }
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful (billing stand-in)");
        }
        if (listener != null) {
            post(() -> listener.onQueryInventoryFinished(result, inventory));
        }
    }

    /**
     * Unpaid by default: answers BILLING_RESPONSE_RESULT_ERROR and a null purchase. After
     * payNextPurchase() it answers success with a new purchase of the SKU, now owned.
     */
    public void launchPurchaseFlowWithRetry(String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        Log.d(TAG, "launchPurchaseFlowWithRetry: sku=" + sku + " requestCode=" + requestCode);
        IabResult result = checkReady("launchPurchaseFlow");
        Purchase purchase = null;
        if (result == null) {
            synchronized (mOwned) {
                if (!sPayNextPurchase) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Payment not completed (billing stand-in)");
                } else if (mOwned.containsKey(sku)) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned (billing stand-in)");
                } else {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("orderId", "GPA." + randomDigits(4) + "-" + randomDigits(4) + "-" + randomDigits(4) + "-" + randomDigits(5));
                        json.put("productId", sku);
                        json.put("purchaseTime", System.currentTimeMillis());
                        json.put("purchaseToken", UUID.randomUUID().toString());
                        purchase = new Purchase(ITEM_TYPE_INAPP, json.toString(), SIGNATURE);
                        mOwned.put(sku, purchase);
                        sPayNextPurchase = false;
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        purchase = null;
                        result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to build purchase (billing stand-in): " + e.getMessage());
                    }
                }
            }
        }
        Log.d(TAG, "launchPurchaseFlowWithRetry: " + result);
        final IabResult answer = result;
        final Purchase answerPurchase = purchase;
        if (listener != null) {
            post(() -> listener.onIabPurchaseFinished(answer, answerPurchase));
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        Log.d(TAG, "consumeAsync: " + (purchase != null ? purchase.getSku() : null));
        final IabResult result = consume(purchase);
        if (listener != null) {
            post(() -> listener.onConsumeFinished(purchase, result));
        }
    }

    public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        Log.d(TAG, "consumeAsync: " + (purchases != null ? purchases.size() : 0) + " purchases");
        final List<Purchase> consumed = purchases != null ? new ArrayList<>(purchases) : new ArrayList<Purchase>();
        final List<IabResult> results = new ArrayList<>();
        for (Purchase purchase : consumed) {
            results.add(consume(purchase));
        }
        if (listener != null) {
            post(() -> listener.onConsumeMultiFinished(consumed, results));
        }
    }

    /**
     * No Play activity is ever started, so there is no result to handle.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "handleActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);
        return false;
    }

    public void dispose() {
        Log.d(TAG, "dispose");
        mDisposed = true;
        mSetupDone = false;
    }

    private IabResult consume(Purchase purchase) {
        IabResult notReady = checkReady("consume");
        if (notReady != null) {
            return notReady;
        }
        if (purchase == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "No purchase to consume (billing stand-in)");
        }
        synchronized (mOwned) {
            mOwned.remove(purchase.getSku());
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
    }

    private IabResult checkReady(String operation) {
        if (mDisposed) {
            return new IabResult(BILLING_RESPONSE_RESULT_ERROR, operation + ": IabHelper was disposed (billing stand-in)");
        }
        if (!mSetupDone) {
            return new IabResult(BILLING_RESPONSE_RESULT_ERROR, operation + ": IabHelper is not set up (billing stand-in)");
        }
        return null;
    }

    private String randomDigits(int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(mRandom.nextInt(10));
        }
        return sb.toString();
    }

    private void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
