/*
 * Gson target for a payment button's visibility flag and url; isShow is a boxed Boolean, so it is
 * null when its key is absent.
 */
package com.belrito.zsdk.model;

import com.google.gson.annotations.SerializedName;

public class PaymentButton {

    @SerializedName("is_show")
    private Boolean isShow;

    @SerializedName("url")
    private String url;

    public Boolean getIsShow() {
        return isShow;
    }

    public String getUrl() {
        return url;
    }
}
