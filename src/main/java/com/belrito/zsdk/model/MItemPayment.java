/*
 * Reads the payment dialog's item list from a JSON array with Gson. Each entry carries a product
 * id, an image url and a category, and each is left null when its key is missing.
 */
package com.belrito.zsdk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * One purchasable tile of the payment dialog.
 */
public class MItemPayment {

    @SerializedName("product_id")
    private String productId;

    @SerializedName("url_png")
    private String urlPng;

    @SerializedName("category_item")
    private String categoryItem;

    /**
     * The TypeToken keeps the element type, so the list holds MItemPayment objects rather than
     * maps.
     */
    public static ArrayList<MItemPayment> parse(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<MItemPayment>>() {}.getType());
    }

    public String getProductId() {
        return productId;
    }

    public String getUrlPng() {
        return urlPng;
    }

    public String getCategoryItem() {
        return categoryItem;
    }
}
