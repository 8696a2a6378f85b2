/*
 * Loads the purchasable items for a given state string. doInBackground enqueues the request and
 * returns. The Retrofit callback decodes the body into MItemPayment objects, starts a Glide
 * preload of each item's PNG into the disk cache, then passes the list to the optional Listener.
 * Non-2xx statuses, exceptions while handling and network failures go to onFailure, while an
 * exception while building the call is only printed.
 */
package com.belrito.zsdk.api;

import android.app.Activity;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.belrito.zsdk.model.EncodedResponse;
import com.belrito.zsdk.model.MItemPayment;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetPayItemTask extends AsyncTask<Void, Void, Void> {

    public interface Listener {
        void onSuccess(ArrayList<MItemPayment> response);

        void onFailure(Throwable throwable);
    }

    private Listener callback;
    private Activity mActivity;
    /**
     * Starts empty and is replaced by the constructor argument before any request is made.
     */
    private String state = "";

    public GetPayItemTask(String state, Activity mActivity, Listener listener) {
        this.callback = listener;
        this.mActivity = mActivity;
        // The state string is sent unchanged as the request argument.
        this.state = state;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            RestfulApi api = RestfulApi.getInstance();
            Call<EncodedResponse> call = api.getPayItem(state);
            call.enqueue(new Callback<EncodedResponse>() {
                @Override
                public void onResponse(Call<EncodedResponse> call, Response<EncodedResponse> response) {
                    try {
                        if (response.isSuccessful()) {
                            EncodedResponse responseBody = response.body();
                            String decodedData = responseBody.getDecodedData();
                            // The parse result may be null.
                            ArrayList<MItemPayment> pays = MItemPayment.parse(decodedData);
                            if(pays != null){
                                for (int i = 0; i < pays.size(); i++) {
                                    // Each image is fetched at 100 by 100 pixels with
                                    // DiskCacheStrategy.ALL, so later displays can be served from
                                    // the cache. submit returns a future that is not awaited, so
                                    // onSuccess fires without waiting for the downloads. Glide is
                                    // bound to the stored activity, and any exception it throws
                                    // lands in the catch below as onFailure instead of onSuccess.
                                    Glide.with(mActivity).asBitmap().load(pays.get(i).getUrlPng()).apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)).submit(100, 100);
                                }
                            }
                            if (callback != null) {
                                // A null parse result is still delivered to onSuccess.
                                callback.onSuccess(pays);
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
