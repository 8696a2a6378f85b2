/*
 * Holds a login reply that Gson deserializes by the JSON keys named in each SerializedName
 * annotation. On request, it pairs the token with its expiry in an MAccessToken.
 */
package com.belrito.zsdk.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    /**
     * If the "error" key is missing, Gson leaves this field at its default of 0.
     */
    @SerializedName("error")
    private int error;

    @SerializedName("message")
    private String message;

    /**
     * Gson binds by the annotation, so the "maccess_token" value lands here despite the different
     * field name.
     */
    @SerializedName("maccess_token")
    private String accessTokenValue;

    @SerializedName("token_expire")
    private String tokenExpire;

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Builds a new MAccessToken from the current field values on each call. Nothing is cached, so
     * setter changes appear in the next result.
     */
    public MAccessToken getAccessToken() {
        return new MAccessToken(accessTokenValue, tokenExpire);
    }

    public String getAccessTokenValue() {
        return accessTokenValue;
    }

    public void setAccessTokenValue(String accessTokenValue) {
        this.accessTokenValue = accessTokenValue;
    }

    public String getTokenExpire() {
        return tokenExpire;
    }

    public void setTokenExpire(String tokenExpire) {
        this.tokenExpire = tokenExpire;
    }
}
