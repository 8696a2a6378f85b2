/*
 * Fetches game information available before login. doInBackground signs a request, enqueues it and
 * returns immediately. The Retrofit callback decodes the body into a Game and hands it to the
 * optional Listener, reporting a non-2xx status, an exception while handling, or a network failure
 * through onFailure.
 */
package com.belrito.zsdk.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belrito.zsdk.Library;
import com.belrito.zsdk.model.EncodedResponse;
import com.belrito.zsdk.model.Game;
import com.belrito.zsdk.utils.EncryptionUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetInfoBeforeAuthenTask extends AsyncTask<Void, Void, Void> {

    public interface Listener {
        void onSuccess(Game response);

        void onFailure(Throwable throwable);
    }

    private Listener callback;

    public GetInfoBeforeAuthenTask(Listener callback) {
        this.callback = callback;

    }

    @Override
    protected Void doInBackground(Void... params) {
        Context mContext = Library.getApplicationContext();
        String signedData = EncryptionUtils.getSignedString(mContext);

        RestfulApi api = RestfulApi.getInstance();
        Call<EncodedResponse> call = api.getInfoBeforeAuthen(signedData);
        call.enqueue(new Callback<EncodedResponse>() {
            @Override
            public void onResponse(Call<EncodedResponse> call, Response<EncodedResponse> response) {
                try {
                    // isSuccessful covers every 2xx code. A successful response with no body
                    // throws at getDecodedData, and the catch below turns that into onFailure.
                    if (response.isSuccessful()) {
                        EncodedResponse responseBody = response.body();
                        String decodedData = responseBody.getDecodedData();

                        // The parsed Game goes to onSuccess without a null check.
                        Game game = Game.parse(decodedData);

                        if (callback != null) {
                            callback.onSuccess(game);
                        }
                        Log.e("TAG", "Successful");

                    } else {
                        if (callback != null) {
                            callback.onFailure(new Exception());
                        }
                        Log.e("TAG", "Not Successful");
                    }
                } catch (Exception ex) {
                    if (callback != null) {
                        callback.onFailure(ex);
                    }
                }
            }

            @Override
            public void onFailure(Call<EncodedResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
        // Returns at once; the result reaches the caller only through the Listener.
        return null;
    }
}
