/*
 * Packs a Google Play purchase's item type, signature and original JSON into one JSON string and
 * sends it, with the payment state, through RestfulApi.processGooglePayment.
 */
package com.belrito.zsdk.api;

import android.os.AsyncTask;

import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Callback;

/**
 * Sends a Google Play purchase receipt to the server for the given payment state.
 */
public class ProcessIABReceiptTask extends AsyncTask<Void, Void, Void> {

    private String state;
    private String itemType;
    private String signature;
    private String originalJson;
    private Callback<ResponseBody> callback;

    public ProcessIABReceiptTask(String state, String itemType, String signature, String originalJson,
                                 Callback<ResponseBody> callback) {
        this.state = state;
        this.itemType = itemType;
        this.signature = signature;
        this.originalJson = originalJson;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            JSONObject receipt = new JSONObject();
            receipt.put("itemType", itemType);
            receipt.put("signature", signature);
            receipt.put("originalJson", originalJson);
            // enqueue is asynchronous, so doInBackground returns at once and only the Retrofit
            // callback learns the server's answer. An exception while building the receipt is only
            // printed, and the callback is never called.
            RestfulApi.getInstance().processGooglePayment(receipt.toString(), state).enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
