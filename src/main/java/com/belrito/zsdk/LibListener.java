package com.belrito.zsdk;

/**
 * What the game hears from the SDK: a login, a payment, or a failure of either.
 */
public interface LibListener {

    void onLoginSuccessful(String accountID, String accessToken);

    void onPaySuccessful(String orderSerial, String productId, String propsId, String propsName, String count, String extra,
                         String price, String transactionId, String time, String sign, String accessToken, String accountId);

    /**
     * Library passes ERROR_LOGIN or ERROR_PAYMENT as stateCode, telling which flow failed; msg may
     * be null.
     */
    void onError(int stateCode, String msg);
}
