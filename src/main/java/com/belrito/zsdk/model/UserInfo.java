/*
 * Parses the server's user JSON with Gson into a wrapper whose nested User holds the account id.
 * getUser returns null when the "user" key is missing.
 */
package com.belrito.zsdk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The logged-in player as the server describes it after authentication.
 */
public class UserInfo {

    @SerializedName("user")
    private User user;

    public static UserInfo parse(String json) {
        return new Gson().fromJson(json, UserInfo.class);
    }

    public User getUser() {
        return user;
    }

    public static class User {
        @SerializedName("account_id")
        private String accountId;

        public String getAccountId() {
            return accountId;
        }
    }
}
