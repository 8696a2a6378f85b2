// Stand-in for the AppsFlyer SDK's internal conversion-request holder, which is not served by
// any registry: only the callback type that the project's AppsFlyerLib$1 implements.
package com.appsflyer;

import java.util.Map;

final class s {

    private s() {
    }

    /**
     * Answer of a conversion-data request.
     */
    interface b {
        void onConversionDataSuccess(Map<String, String> data);

        void onConversionDataFail(String errorMsg);
    }
}
