// Stand-in for Google's AdWords conversion-tracking library, which is not served by any
// registry: enabling automated usage reporting is only logged.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsAutomatedUsageReporter {

    private static final String TAG = AdWordsAutomatedUsageReporter.class.getSimpleName();

    private AdWordsAutomatedUsageReporter() {
    }

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        Log.d(TAG, "enableAutomatedUsageReporting: conversionId=" + conversionId);
    }
}
