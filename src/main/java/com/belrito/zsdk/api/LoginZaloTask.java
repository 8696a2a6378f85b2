/*
 * Verifies a login using the string passed as the first execute argument. doInBackground enqueues
 * the verification call and returns. The Retrofit callback then hands the response's data string
 * to the optional Listener, or reports a non-2xx status, an exception while reading the body, or a
 * network failure through onFailure.
 */
package com.belrito.zsdk.api;

import android.os.AsyncTask;
import android.util.Log;

import com.belrito.zsdk.model.ZaloResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginZaloTask extends AsyncTask<String, Void, Void> {

    public interface Listener {
        void onSuccess(String response);

        void onFailure(Throwable throwable);
    }

    private Listener callback;

    public LoginZaloTask(Listener callback) {

        Log.d("TAG", "Login Zalo task");
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... params) {
        RestfulApi api = RestfulApi.getInstance();
        // Callers must pass at least one string to execute; with none, params[0] throws inside
        // doInBackground and the listener is never called.
        Call<ZaloResponse> call = api.getVerifyLoginZalo(params[0]);

        call.enqueue(new Callback<ZaloResponse>() {
            @Override
            public void onResponse(Call<ZaloResponse> call, Response<ZaloResponse> response) {

                try {
                    if (response.isSuccessful()) {
                        // A 2xx response without a body throws at getData and is reported through
                        // onFailure.
                        ZaloResponse responseBody = response.body();
                        String dataPhone = responseBody.getData();
                        if (callback != null) {
                            callback.onSuccess(dataPhone);
                        }

                    } else {
                        if (callback != null) {
                            callback.onFailure(new Exception());
                        }
                    }
                } catch (Exception ex) {
                    if (callback != null) {
                        callback.onFailure(ex);
                    }
                }
            }

            @Override
            public void onFailure(Call<ZaloResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });

        return null;
    }
}
