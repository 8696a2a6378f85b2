/*
 * Receives conversion-data results through the s.b callback interface. On success it merges the
 * delivered entries into the map given at construction, stores that map as a JSON string under
 * "deeplinkAttribution" through AppsFlyerLib.access$4400, and passes it to
 * AppsFlyerLib.access$6000.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements s.b {
    private AppsFlyerLib appsFlyerLib;
    private Map conversionData;
    private WeakReference contextRef;

    AppsFlyerLib$1(AppsFlyerLib lib, Map map, WeakReference weakRef) {
        this.appsFlyerLib = lib;
        this.conversionData = map;
        this.contextRef = weakRef;
    }

    @Override
    public final void onConversionDataSuccess(Map<String, String> data) {
        // Delivered keys overwrite existing ones, so a key present in both maps keeps the
        // delivered value.
        for (String key : data.keySet()) {
            this.conversionData.put(key, data.get(key));
        }
        saveDeepLinkAttribution(this.conversionData);
        AppsFlyerLib.access$6000(this.conversionData);
    }

    @Override
    public final void onConversionDataFail(String errorMsg) {
        // With no attribution listener registered, a failure does nothing, not even the storing
        // step.
        if (AppsFlyerLib.attributionListener != null) {
            saveDeepLinkAttribution(this.conversionData);
            AppsFlyerLib.attributionListener.onAttributionFailure(errorMsg);
        }
    }

    private void saveDeepLinkAttribution(Map<String, String> conversionData) {
        // Storage is skipped once the weakly held context has been collected.
        if (this.contextRef.get() != null) {
            AppsFlyerLib.access$4400((Context) this.contextRef.get(), "deeplinkAttribution", new JSONObject(conversionData).toString());
        }
    }
}
