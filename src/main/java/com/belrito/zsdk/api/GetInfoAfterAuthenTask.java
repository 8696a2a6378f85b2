/*
 * Fetches account-dependent configuration after login. doInBackground signs a request with the
 * application context, enqueues it and returns at once. The Retrofit callback later decodes the
 * body, applies each recognised JSON field to GameConfigManager, Preference or NotificationUtils,
 * and reports the outcome to the optional Listener. Fields are applied only when the object
 * carries "saveLogin"; without that key the call still ends in onSuccess with a null UserInfo.
 */
package com.belrito.zsdk.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belrito.zsdk.Library;
import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.model.EncodedResponse;
import com.belrito.zsdk.model.PaymentButton;
import com.belrito.zsdk.model.UserInfo;
import com.belrito.zsdk.utils.EncryptionUtils;
import com.belrito.zsdk.utils.NotificationUtils;
import com.belrito.zsdk.utils.Preference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetInfoAfterAuthenTask extends AsyncTask<Void, Void, Void> {

    public interface Listener {
        void onSuccess(UserInfo response);

        void onFailure(Throwable throwable);
    }

    /**
     * Optional; every callback path checks it for null before calling it.
     */
    private Listener callback;

    public GetInfoAfterAuthenTask(Listener callback) {
        this.callback = callback;

    }

    @Override
    protected Void doInBackground(Void... params) {
        Context context = Library.getApplicationContext();
        String signedData = EncryptionUtils.getSignedString(context);

        RestfulApi api = RestfulApi.getInstance();
        Call<EncodedResponse> call = api.getInfoAfterAuthen(signedData);
        call.enqueue(new Callback<EncodedResponse>() {
            @Override
            public void onResponse(Call<EncodedResponse> call, Response<EncodedResponse> response) {
                Log.d("GetInfoAfterAuthenTask", "onResponse: GetInfoAfterAuthenTask");
                try {
                    Context context = Library.getApplicationContext();
                    UserInfo userInfo = null;

                    // Only status 200 with a body counts as success. Any other code, including
                    // other 2xx codes such as 204, reports onFailure with a bare exception.
                    if (response.code() == 200 && response.body() != null) {
                        EncodedResponse responseBody = response.body();
                        String decodedData = responseBody.getDecodedData();

                        try {
                            // Fields are applied in the order they are read, so a JSON error
                            // partway through leaves the earlier fields applied and the later ones
                            // untouched.
                            JSONObject jsonObject = new JSONObject(decodedData);
                            if (jsonObject.has("saveLogin")) {

                                // userInfo stays null when this key is missing, and onSuccess is
                                // still called with that null.
                                if (jsonObject.has("userInfo")) {
                                    String userInfoString = jsonObject.getString("userInfo");
                                    userInfo = UserInfo.parse(userInfoString);
                                }

                                // Each entry needs both "id" and "noti", and only entries whose
                                // "noti" is true are recorded and raise the unread flag. A present
                                // list with no such entries leaves the flag as it was, while an
                                // absent "ntf" key clears it.
                                if(jsonObject.has("ntf")){
                                    String ntf_id = jsonObject.getString("ntf");
                                    JSONArray jsonArray = new JSONArray(ntf_id);
                                    for(int i =0 ; i< jsonArray.length() ; i ++){
                                        JSONObject jNtf = jsonArray.getJSONObject(i);
                                        if(jNtf != null && jNtf.has("id") && jNtf.has("noti")){
                                            if(jNtf.getBoolean("noti")){
                                                NotificationUtils.addNtf(context, jNtf.getInt("id"));
                                                GameConfigManager.getInstance().setHasUnreadNotifications(true);
                                            }
                                        }
                                    }
                                } else {
                                    GameConfigManager.getInstance().setHasUnreadNotifications(false);
                                }

                                if (jsonObject.has("show_pu")) {
                                    Boolean showPos = jsonObject.getBoolean("show_pu");
                                    GameConfigManager.getInstance().setShowPopup(showPos);
                                }

                                if (jsonObject.has("payment_button")) {
                                    Gson gs = new GsonBuilder().create();

                                    String paymentButtonString = jsonObject.getString("payment_button");
                                    PaymentButton paymentButton = gs.fromJson(paymentButtonString, PaymentButton.class);
                                    Boolean showPayGate = paymentButton.getIsShow();
                                    GameConfigManager.getInstance().setShowPayButton(showPayGate);
                                    Preference.save(context, "url_pay_button", paymentButton.getUrl());

                                }

                                if (jsonObject.has("show_qc")) {

                                    // "show_qc" may arrive as a boolean or as a number, and a
                                    // number is read with getInt, where any nonzero value, e.g. 2,
                                    // counts as true. If it is neither, getInt throws a
                                    // JSONException that the handler below turns into onFailure.
                                    Boolean showPos = false;
                                    try {
                                        showPos = jsonObject.getBoolean("show_qc");
                                    } catch (Exception ex) {
                                        Log.d("AfterAuthen", "onResponse: show_qc not boolean");
                                        int get = jsonObject.getInt("show_qc");
                                        showPos = get == 0 ? false:true;
                                    }
                                    GameConfigManager.getInstance().setShowAd(showPos);

                                }

                                if (jsonObject.has("enable_dashboard")) {
                                    boolean enable = jsonObject.getBoolean("enable_dashboard");

                                    Preference.save(context, "shared_pref_db_enabled", enable);

                                } else {
                                    // When the key is absent, the stored flag is removed rather
                                    // than kept, so no earlier value outlives this response.
                                    Preference.remove(context, "shared_pref_db_enabled");
                                }

                                if (jsonObject.has("new_link")) {
                                    String newEventsLink = jsonObject.getString("new_link");
                                    GameConfigManager.getInstance().setNewsEventUrl(newEventsLink);
                                }
                            }
                        } catch (JSONException e) {
                            // A parse error reports onFailure alone.
                            if (callback != null) {
                                callback.onFailure(e);
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onSuccess(userInfo);
                        }
                    } else if (callback != null) {
                        Log.d("TAG", "ERROR when " + response.code());
                        callback.onFailure(new Exception());
                    }
                } catch (Exception ex) {
                    // Other exceptions during handling also end in onFailure and are then printed.
                    if (callback != null) {
                        callback.onFailure(ex);
                    }
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<EncodedResponse> call, Throwable t) {
                // Network or conversion failures from Retrofit reach the listener unchanged.
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });

        // Returns before the request completes; the outcome arrives only through the callback.
        return null;
    }
}
