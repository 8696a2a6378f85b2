/*
 * Holds one billing purchase as received: its item type, raw JSON and signature, plus the SKU read
 * from the JSON's productId field when the object is built.
 */
package com.belrito.zsdk.utils.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase: its type, its JSON as received, its signature and the product it buys.
 */
public class Purchase {

    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Malformed JSON makes the constructor throw JSONException; JSON without productId gives
        // an empty SKU rather than null.
        mSku = new JSONObject(jsonPurchaseInfo).optString("productId");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }
}
