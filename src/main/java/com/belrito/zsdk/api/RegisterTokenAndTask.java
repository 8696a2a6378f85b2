/*
 * Sends regId to the server with a blocking execute() on the background thread; the response is
 * ignored and an IOException is only printed.
 */
package com.belrito.zsdk.api;

import android.os.AsyncTask;

import java.io.IOException;

public class RegisterTokenAndTask extends AsyncTask<Void, Void, Void> {

    private String regId;

    public RegisterTokenAndTask(String regId) {
        this.regId = regId;
    }
    @Override
    protected Void doInBackground(Void... params) {
        try {
            RestfulApi api = RestfulApi.getInstance();
            api.registerTokenAnd(this.regId).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
