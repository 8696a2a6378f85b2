// Stand-in for the AppsFlyer SDK's conversion listener, which is not served by any registry:
// the four callbacks the project's LibraryAppsFlyerUtil implements.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
