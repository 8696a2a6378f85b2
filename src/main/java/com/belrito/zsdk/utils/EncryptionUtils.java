package com.belrito.zsdk.utils;

import android.content.Context;

import com.belrito.zsdk.Library;
import com.belrito.zsdk.component.GameConfigManager;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server encrypts its answers with Blowfish keyed by the game's app key.
 */
public class EncryptionUtils {

    private static final String TAG = EncryptionUtils.class.getSimpleName();

    /**
     * Returns the decrypted text, or null when the bytes can't be decrypted with the app key.
     */
    public static String decryptionDataBlowfish(byte[] data) {
        // Any failure ends in the catch and returns null, so callers must handle null. This
        // includes an absent app key, a wrong key or bad padding.
        try {
            String appKey = GameConfigManager.getInstance().getAppKey(Library.getApplicationContext());
            SecretKeySpec key = new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "Blowfish");
            // ECB with PKCS5 padding needs input whose length is a multiple of the 8-byte Blowfish
            // block. Other lengths make doFinal throw, and null is returned.
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The request signature: SHA-1 of the device id and the app key.
     */
    public static String getSignedString(Context context) {
        String appKey = GameConfigManager.getInstance().getAppKey(context);
        // The device id comes before the app key. Swapping them changes the checksum.
        return Utils.getSHACheckSum(DeviceUtils.getUniqueDeviceID(context) + appKey);
    }
}
