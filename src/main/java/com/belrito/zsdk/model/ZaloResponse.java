/*
 * Gson target that keeps the answer's "data" field as raw text.
 */
package com.belrito.zsdk.model;

import com.google.gson.annotations.SerializedName;

public class ZaloResponse {

    @SerializedName("data")
    private String data;

    public String getData() {
        return data;
    }
}
