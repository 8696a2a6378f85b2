/*
 * Runs one blocking form POST on AsyncTask's background thread and hands the body text, or the
 * error, to Callback on the activity's UI thread. Params become form fields, and a signed task
 * adds a sign field built from the account id and the app key. withLibraryHeaders picks
 * RestfulApi's shared client over a bare OkHttpClient, and a non-2xx status counts as a failure.
 */
package com.belrito.zsdk.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * POSTs form-encoded params to a URL, with the SDK's headers and cookies when asked, and reports
 * the answer on the main thread.
 */
public class PostTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = PostTask.class.getSimpleName();

    public interface Callback {
        void onSuccess(String response);

        void onFailure(Throwable throwable);
    }

    private Activity activity;
    private String url;
    private HashMap<String, String> params;
    private boolean withLibraryHeaders;
    private boolean signed;
    private String accountId;
    private Callback callback;

    /**
     * The unsigned variant sends no sign field and has no account id.
     */
    public PostTask(Activity activity, String url, HashMap<String, String> params, boolean withLibraryHeaders, Callback callback) {
        this(activity, url, params, withLibraryHeaders, false, null, callback);
    }

    public PostTask(Activity activity, String url, HashMap<String, String> params, boolean withLibraryHeaders,
                    boolean signed, String accountId, Callback callback) {
        this.activity = activity;
        this.url = url;
        this.params = params;
        this.withLibraryHeaders = withLibraryHeaders;
        this.signed = signed;
        this.accountId = accountId;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            FormBody.Builder body = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    body.add(param.getKey(), param.getValue());
                }
            }
            if (signed) {
                // The checksum covers accountId followed directly by the app key: id 42 and key K
                // hash the text "42K". A null accountId is joined as the text "null".
                body.add("sign", Utils.getSHACheckSum(accountId + GameConfigManager.getInstance().getAppKey(activity)));
            }
            OkHttpClient client = withLibraryHeaders ? RestfulApi.getCommonClient() : new OkHttpClient();
            Request request = new Request.Builder().url(url).post(body.build()).build();
            // try-with-resources closes the response, and with it the connection, on success and
            // failure alike.
            try (Response response = client.newCall(request).execute()) {
                final String result = response.body().string();
                Log.d(TAG, "POST " + url + " -> " + response.code());
                // A non-2xx code is turned into an exception, so it reaches onFailure the same way
                // a network error does.
                if (!response.isSuccessful()) {
                    throw new Exception("POST " + url + " answered " + response.code());
                }
                answer(result, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer(null, e);
        }
        return null;
    }

    private void answer(final String result, final Throwable error) {
        // Without a callback the outcome is dropped and the activity is not touched.
        if (callback == null) {
            return;
        }
        // Both outcomes are posted through the task's activity, so that activity must still be
        // alive when the request ends.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }
}
