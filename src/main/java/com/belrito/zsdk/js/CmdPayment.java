/*
 * Runs Google Play in-app billing through IabHelper and reports payment outcomes as local
 * broadcasts with category "payment". pzaePaymentStartIAP queues a product ID and creates the
 * helper if needed. When setup finishes, the helper queries inventory: owned purchases are
 * consumed first, then the last queued product is bought with request code 10001, and handleResult
 * routes the matching activity result back into the helper. Each consumed purchase's receipt goes
 * to the server with the stored state, and the reply is passed to pzaePaymentSuccess. After each
 * consume the inventory is queried again, so the cycle repeats until nothing is owned or queued,
 * and then Library is closed. The singleton keeps the current activity, helper, state and queue
 * between these asynchronous callbacks.
 */
package com.belrito.zsdk.js;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.zsdk.Library;
import com.belrito.zsdk.R;
import com.belrito.zsdk.api.ProcessIABReceiptTask;
import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.model.Game;
import com.belrito.zsdk.utils.LibraryAppsFlyerUtil;
import com.belrito.zsdk.utils.iab.IabHelper;
import com.belrito.zsdk.utils.iab.IabResult;
import com.belrito.zsdk.utils.iab.Inventory;
import com.belrito.zsdk.utils.iab.Purchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lazily created singleton. Its listener fields share the activity, helper and pending queue
 * across billing callbacks.
 */
public final class CmdPayment {

    /**
     * Payment type codes decide, in pzaePaymentSuccess's finally block, whether Library is closed.
     */
    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_IAB = 1;
    private static final int TYPE_PAYPAL = 2;

    private static CmdPayment INSTANCE;
    private static String TAG = CmdPayment.class.getSimpleName();

    /**
     * Sent with every receipt to ProcessIABReceiptTask; set through setState before a purchase
     * starts.
     */
    private String state = "";

    private IabHelper mIabHelper;
    /**
     * Latest activity passed to handleResult or pzaePaymentStartIAP; the listeners use it for
     * broadcasts and toasts.
     */
    private Activity activity;

    /**
     * Queue of requested product IDs. Only the most recent entry is bought, and the whole list is
     * cleared at that point.
     */
    private ArrayList<String> listPendingPurchases = new ArrayList<>();

    private CmdPayment() {
    }

    public static CmdPayment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CmdPayment();
        }
        return INSTANCE;
    }

    /**
     * Requires initIAB to have created mIabHelper already, since it is dereferenced without a
     * check. 10001 matches the request code passed to launchPurchaseFlowWithRetry.
     */
    public void handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
        this.activity = activity;
        if (requestCode == 10001) {
            mIabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void pzaePaymentStartIAP(Activity activity, String jsonString) {
        Log.i(TAG, "paymentStartIAP:" + jsonString);

        this.activity = activity;
        initIAB(activity);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String productId = jsonObject.getString("product_id");
            // The product is queued before the query so the inventory listener can pick it up,
            // whether the query starts here or after setup finishes.
            listPendingPurchases.add(productId);

            // If setup is still running, mOnIabSetupFinishedListener starts the query once setup
            // finishes. If no helper exists because the hashkey is empty, the product just stays
            // queued.
            if (mIabHelper != null && mIabHelper.isSetupDone()) {
                mIabHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initIAB(Activity activity) {
        Log.i(TAG, "initIAB");
        try {
            // The helper is rebuilt only when none exists or it is bound to a different activity.
            // An empty hashkey skips creation and leaves any earlier helper in place.
            if (mIabHelper == null || !mIabHelper.getActivity().equals(activity)) {
                Game.GoogleIABConfig googleIABConfig = GameConfigManager.getInstance().getGameConfig().getGoogleIAB();
                if (!TextUtils.isEmpty(googleIABConfig.getHashkey())) {
                    mIabHelper = new IabHelper(activity, googleIABConfig.getHashkey());
                    mIabHelper.startSetup(mOnIabSetupFinishedListener);
                } else {
                    Log.i(TAG, "No hashkey found, skip setup IAB");
                }
            }

            Log.i(TAG, "init done");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            try {
                Log.i(TAG, "onIabSetupFinished");

                if (!result.isSuccess()) {
                    Log.i(TAG, "Problem setting up In-app Billing: " + result);
                    Intent intent = new Intent("com.belrito.zsdk.broadcast");
                    intent.putExtra("category", "payment");
                    intent.putExtra("status", false);
                    intent.putExtra("message", "Problem setting up In-app Billing: " + result);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    return;
                }

                // A successful setup leads straight into the inventory query, which handles both
                // leftover purchases and the queued product.
                if (mIabHelper != null)
                    mIabHelper.queryInventoryAsync(mQueryInventoryFinishedListener);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            try {
                Log.i(TAG, "onQueryInventoryFinished");

                if (!result.isSuccess()) {
                    Log.i(TAG, "Problem setting up In-App-Billing" + result);
                    Intent intent = new Intent("com.belrito.zsdk.broadcast");
                    intent.putExtra("category", "payment");
                    intent.putExtra("status", false);
                    intent.putExtra("message", "Problem setting up In-app Billing: " + result);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    return;
                }

                // Owned purchases are consumed before any new purchase starts. Each consume leads
                // to another query through handleConsume, so the queued product is launched only
                // once the inventory comes back empty.
                if (inventory.getAllPurchases().size() > 0) {
                    mIabHelper.consumeAsync(inventory.getAllPurchases(), mOnIabConsumeMultiFinishedListener);
                } else {
                    if (listPendingPurchases.size() > 0) {
                        // Example: with a queue of [A, B] and nothing owned, B is launched and A
                        // is discarded along with the cleared list.
                        String pendingPurchase = listPendingPurchases.get(listPendingPurchases.size() - 1);
                        listPendingPurchases.clear();

                        mIabHelper.launchPurchaseFlowWithRetry(pendingPurchase, 10001, mOnIabPurchaseFinishedListener);
                    } else {
                        // With nothing owned and nothing queued, the billing cycle is over and
                        // Library is closed.
                        Library.getInstance().close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private IabHelper.OnConsumeFinishedListener mOnIabConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            handleConsume(purchase, result);
        }
    };

    private IabHelper.OnConsumeMultiFinishedListener mOnIabConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            try {
                // purchases and results are paired by index, so both lists must have the same
                // length.
                for (int i = 0; i < purchases.size(); i++) {
                    handleConsume(purchases.get(i), results.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void handleConsume(Purchase purchase, IabResult result) {
        Log.i(TAG, "onConsumeFinished");
        try {
            // On failure, response code -1005 returns without a broadcast; every other failure
            // code sends a failure broadcast.
            if (result.isFailure()) {
                // Handle failure
                if (result.getResponse() != -1005) {
                    Log.i(TAG, "Error purchasing: " + result);
                    Intent intent = new Intent("com.belrito.zsdk.broadcast");
                    intent.putExtra("category", "payment");
                    intent.putExtra("status", false);
                    intent.putExtra("message", "Error IAB purchasing: " + result);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "purchase successful .");
        try {
            // Posts the purchase's item type, signature and original JSON, along with the stored
            // state, to ProcessIABReceiptTask. The server reply is passed on as TYPE_IAB so that
            // pzaePaymentSuccess does not close Library.
            new ProcessIABReceiptTask(state, purchase.getItemType(), purchase.getSignature(), purchase.getOriginalJson(), new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response.body() != null) {
                            String result = response.body().string();
                            pzaePaymentSuccess(activity, result, TYPE_IAB);
                        } else {
                            // A reply with no body produces only a toast; no payment broadcast is
                            // sent.
                            Toast.makeText(activity, "" + activity.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            }).execute();


            // The next query runs right after the receipt task starts and does not wait for the
            // server reply. It consumes any remaining purchases, launches a queued product, or
            // closes Library.
            mIabHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
        } catch (Exception e) {
            // Exceptions thrown while starting the receipt task or the query are reported as a
            // failed payment carrying the exception message.
            Intent intent = new Intent("com.belrito.zsdk.broadcast");
            intent.putExtra("category", "payment");
            intent.putExtra("status", false);
            intent.putExtra("message", e.getMessage());
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    private IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            try {
                Log.i(TAG, "onIabPurchaseFinished");

                // Failures use the same -1005 rule as handleConsume: no broadcast for that code, a
                // failure broadcast for any other.
                if (result.isFailure()) {
                    // Handle error
                    if (result.getResponse() != -1005) {
                        Log.i(TAG, "Error purchasing: " + result);
                        Intent intent = new Intent("com.belrito.zsdk.broadcast");
                        intent.putExtra("category", "payment");
                        intent.putExtra("status", false);
                        intent.putExtra("message", "Error IAB purchasing: " + result);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }

                    return;
                }

                // A successful purchase is consumed right away so the product can be bought again;
                // the receipt is sent once the consume finishes.
                mIabHelper.consumeAsync(purchase, mOnIabConsumeFinishedListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Calls from outside the IAB flow use TYPE_UNKNOWN, so Library is always closed afterwards.
     */
    void pzaePaymentSuccess(Activity activity, String jsonString) {
        pzaePaymentSuccess(activity, jsonString, TYPE_UNKNOWN);
    }

    /**
     * Success requires "status" to be the string "0". Example: "status":"1" sends a failure
     * broadcast. user_id, order_id, order_product, details, time, platform_price, game_price and
     * title must all be present; if one is missing, a JSONException is thrown and caught below as
     * a failure.
     */
    void pzaePaymentSuccess(Activity activity, String jsonString, int paymentType) {
        try {
            Log.i(TAG, "pzaePaymentSuccess");

            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (!jsonObject.getString("status").equals("0")) {
                    Log.i(TAG, "on pay failed");
                    Intent intent = new Intent("com.belrito.zsdk.broadcast");
                    intent.putExtra("category", "payment");
                    intent.putExtra("status", false);
                    intent.putExtra("message", "Error purchasing");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }else {
                    String user_id = jsonObject.getString("user_id");
                    String order_id = jsonObject.getString("order_id");
                    String order_product = jsonObject.getString("order_product");
                    String order_info = jsonObject.getString("details");
                    String order_time = jsonObject.getString("time");
                    String platform_price = jsonObject.getString("platform_price");
                    String game_price = jsonObject.getString("game_price");
                    String title = jsonObject.getString("title");

                    // This local state comes from the server reply and shadows the field, so the
                    // broadcast carries the reply's state, not the one that was sent.
                    String state = "";
                    if (jsonObject.has("state")) state = jsonObject.getString("state");

                    String game_role_id = "";
                    if (jsonObject.has("game_role_id")) game_role_id = jsonObject.getString("game_role_id");

                    String game_area_id = "";
                    if (jsonObject.has("game_area_id")) game_area_id = jsonObject.getString("game_area_id");
                    String is_sandbox = "";
                    if (jsonObject.has("is_sandbox")) is_sandbox = jsonObject.getString("is_sandbox");

                    Intent intent = new Intent("com.belrito.zsdk.broadcast");
                    intent.putExtra("category", "payment");
                    intent.putExtra("status", true);
                    intent.putExtra("user_id", user_id);
                    intent.putExtra("order_id", order_id);
                    intent.putExtra("title", title);
                    intent.putExtra("order_product", order_product);
                    intent.putExtra("order_info", order_info);
                    intent.putExtra("order_time", order_time);
                    intent.putExtra("platform_price", platform_price);
                    intent.putExtra("game_price", game_price);
                    intent.putExtra("state", state);
                    intent.putExtra("game_role_id", game_role_id);
                    intent.putExtra("game_area_id", game_area_id);
                    intent.putExtra("is_sandbox", is_sandbox);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                    // A separate broadcast, "intent_close_form_payment", is sent only on success.
                    Intent iClosePayment = new Intent("intent_close_form_payment");
                    iClosePayment.putExtra("extra_close_form_payment", true);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(iClosePayment);

                    //Track Revenue
                    HashMap<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("user_id", user_id);
                    eventValue.put("order_id", order_id);

                    // The event name includes the price. Example: platform_price "0.99" gives
                    // "payment_success_0.99".
                    LibraryAppsFlyerUtil.getInstance().trackEvent(activity, "payment_success_" + platform_price, eventValue);
                }

            } catch (Exception e) {
                Intent intent = new Intent("com.belrito.zsdk.broadcast");
                intent.putExtra("category", "payment");
                intent.putExtra("status", false);
                intent.putExtra("message", e.getMessage());
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        } finally {

            // TYPE_UNKNOWN and TYPE_PAYPAL close Library whether the payment succeeded or not.
            // TYPE_IAB leaves closing to the inventory query loop.
            switch (paymentType) {
                case TYPE_UNKNOWN:
                    Library.getInstance().close();
                    break;
                case TYPE_PAYPAL:
                    Library.getInstance().close();
                    break;
                case TYPE_IAB:
                default:
                    break;
            }
        }
    }


    /**
     * The value set here is sent with every receipt processed after this call.
     */
    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
