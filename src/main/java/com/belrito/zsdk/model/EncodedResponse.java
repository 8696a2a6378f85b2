package com.belrito.zsdk.model;

import android.util.Base64;

import com.belrito.zsdk.utils.EncryptionUtils;
import com.google.gson.annotations.SerializedName;

/**
 * A server answer whose "data" is Base64 of Blowfish-encrypted JSON.
 */
public class EncodedResponse {

    @SerializedName("data")
    private String data;

    public String getDecodedData() {
        // Decodes and decrypts again on every call; the result is not cached.
        return EncryptionUtils.decryptionDataBlowfish(Base64.decode(data, Base64.DEFAULT));
    }
}
