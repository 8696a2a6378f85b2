/*
 * Loads the list of in-game notifications. doInBackground enqueues the list request and returns,
 * and the Retrofit callback decodes the body with IngameNoti.parse and passes the list to the
 * optional Listener. Non-2xx statuses, exceptions while handling and network failures all go to
 * onFailure. An exception while building or enqueueing the call is only printed, so in that case
 * the listener hears nothing.
 */
package com.belrito.zsdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belrito.zsdk.Library;
import com.belrito.zsdk.model.EncodedResponse;
import com.belrito.zsdk.model.IngameNoti;
import com.belrito.zsdk.utils.EncryptionUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetIngameNotificationTask extends AsyncTask<Void, Void, Void> {

    public interface Listener {
        void onSuccess(ArrayList<IngameNoti> response);

        void onFailure(Throwable throwable);
    }

    /**
     * Optional; every path checks it for null before calling it.
     */
    private Listener callback;
    private Activity mActivity;

    public GetIngameNotificationTask(Activity mActivity, Listener listener) {
        this.callback = listener;
        this.mActivity = mActivity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Context context = Library.getApplicationContext();
            String signedData = EncryptionUtils.getSignedString(context);
            RestfulApi api = RestfulApi.getInstance();
            Call<EncodedResponse> call = api.getIngameNotiList();
            call.enqueue(new Callback<EncodedResponse>() {
                @Override
                public void onResponse(Call<EncodedResponse> call, Response<EncodedResponse> response) {
                    try {
                        if (response.isSuccessful()) {
                            EncodedResponse responseBody = response.body();
                            String decodedData = responseBody.getDecodedData();
                            Log.e("TAG", "response :" + decodedData);
                            ArrayList<IngameNoti> ingameNewses = IngameNoti.parse(decodedData);
                            // The first item's text is logged only when the list is non-null and
                            // non-empty, which avoids an index error on an empty result.
                            if (ingameNewses != null && !ingameNewses.isEmpty()) {
                                Log.e("Vao day =] dis", ingameNewses.get(0).getText());
                            }
                            if (callback != null) {
                                // The list goes to onSuccess unchecked, so the listener has to
                                // cope with an empty or null result.
                                callback.onSuccess(ingameNewses);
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
                public void onFailure(Call<EncodedResponse> call, Throwable t) {
                    // The failure message is logged before the listener is told.
                    Log.e("TAG", "failed :" + t.getMessage());
                    if (callback != null) {
                        callback.onFailure(t);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
