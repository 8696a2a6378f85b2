package com.belrito.zsdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MAccessToken {

    private String token;
    private String expire;

    public MAccessToken(String token, String expire) {
        this.token = token;
        this.expire = expire;
    }

    /**
     * Reads the token fields of the login page's JSON, the same fields LoginResponse carries.
     */
    public static MAccessToken parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // maccess_token is required and throws JSONException when absent. token_expire is optional
        // and becomes "" when absent.
        return new MAccessToken(object.getString("maccess_token"), object.optString("token_expire"));
    }

    public String getToken() {
        return token;
    }

    public String getExpire() {
        return expire;
    }
}
