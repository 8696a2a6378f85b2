/*
 * Handles an install broadcast by reading its "referrer" extra and storing a value through
 * Utils.setReferrer. The stored value is null when there is no intent, no such extra, or any
 * exception; it is an empty string for an empty referrer; otherwise it is the referrer with
 * non-ASCII characters removed. filterNonAscii does that removal by round-tripping the text
 * through US-ASCII.
 */
package com.belrito.zsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belrito.zsdk.utils.Utils;

import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

public class InstallReceiver extends BroadcastReceiver {
    private final String TAG = InstallReceiver.class.getSimpleName();

    public InstallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            if(intent != null) {
                Bundle referrersBundle = intent.getExtras();
                if (referrersBundle != null && referrersBundle.containsKey("referrer")) {
                    String referrerString = referrersBundle.getString("referrer");
                    Log.d(TAG, "referrerString :" + referrerString);

                    // A "referrer" key that maps to null throws here, and the catch below then
                    // stores a null referrer.
                    if(!referrerString.equals("")) {
                        Utils.setReferrer(context, filterNonAscii(referrerString));
                    } else {
                        Utils.setReferrer(context, "");
                    }
                } else {
                    Utils.setReferrer(context, null);
                }
            } else {
                Utils.setReferrer(context, null);
            }

        } catch (Exception ex ) {
            ex.printStackTrace();
            Utils.setReferrer(context, null);
        }
    }

    /**
     * The encoder drops characters that ASCII cannot map, so "café" comes back as "caf". If
     * encoding still fails, for example on malformed input, the exception is printed and the
     * original string is returned unchanged.
     */
    public static String filterNonAscii(String inString) {
        Charset charset = Charset.forName("US-ASCII");
        CharsetDecoder decoder = charset.newDecoder();
        CharsetEncoder encoder = charset.newEncoder();
        encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);

        try {
            CharBuffer uCharBuffer = CharBuffer.wrap(inString);
            return decoder.decode(encoder.encode(uCharBuffer)).toString();
        } catch (CharacterCodingException e) {
            e.printStackTrace();
        }

        return inString;
    }

}
