package com.belrito.zsdk.utils.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases owned at the time of an inventory query, one per SKU.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public List<Purchase> getAllPurchases() {
        // A copy, so callers can't change the map.
        return new ArrayList<>(mPurchaseMap.values());
    }

    public void addPurchase(Purchase purchase) {
        // A second purchase of the same SKU replaces the first but keeps the first one's place in
        // the order.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
