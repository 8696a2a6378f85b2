/*
 * Keeps one reporter that posts client events to the backend as JSON, tagged with an access token
 * held in memory and in preferences. setAccessToken writes both copies. Each report reads memory
 * first and falls back to preferences, so reports keep their token across a process restart.
 */
package com.belrito.zsdk.component;

import android.content.Context;
import android.util.Log;

import com.belrito.zsdk.api.RestfulApi;
import com.belrito.zsdk.utils.Preference;

import org.json.JSONObject;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Reports client events to the backend. saveEventClient runs the request synchronously, so callers
 * must call it off the main thread.
 */
public final class EventClientManager {

    private static EventClientManager INSTANCE = null;
    public final static String SHARED_PREF_EVENT_CLIENT_TOKEN = "shared_pref_event_client_token";
    private final static String TAG = EventClientManager.class.getSimpleName();
    private Context context;
    private String accessToken;

    private EventClientManager(Context context) {
        setContext(context);
    }

    /**
     * Lazy creation with no locking. Only the application context is kept.
     */
    public static EventClientManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new EventClientManager(context);
        } else if (INSTANCE.context == null) {
            INSTANCE.setContext(context);
        }
        return INSTANCE;
    }

    /**
     * A null context is ignored, leaving the field null so the next getInstance call can fill it
     * in. If getApplicationContext returns null, the given context is kept instead.
     */
    private void setContext(Context context) {
        if (context != null) {
            Context appContext = context.getApplicationContext();
            this.context = appContext != null ? appContext : context;
        }
    }

    /**
     * Stores the token used for the following reports, in memory and in preferences so a new
     * process keeps it.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        try {
            Preference.save(context, SHARED_PREF_EVENT_CLIENT_TOKEN, accessToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getAccessToken() {
        // Preferences are reread whenever the memory copy is null or empty. The method returns ""
        // rather than null, so the token field is always a string.
        if (accessToken == null || accessToken.isEmpty()) {
            try {
                accessToken = Preference.getString(context, SHARED_PREF_EVENT_CLIENT_TOKEN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return accessToken == null ? "" : accessToken;
    }

    public void saveEventClient(String type, String event, Map<String, Object> extra) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("event", event);
            // A null extra map is sent as an empty object, so the extra field is always present.
            json.put("extra", extra != null ? new JSONObject(extra) : new JSONObject());
            json.put("token", getAccessToken());
            Log.d(TAG, "saveEventClient: " + json);
            Response<ResponseBody> response = RestfulApi.getInstance().saveEventClient(json.toString()).execute();
            Log.d(TAG, "saveEventClient response code: " + response.code());
            // Whichever body came back is closed to free the connection. The answer itself is only
            // logged, and any network or JSON failure is printed and dropped.
            ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody();
            if (body != null) {
                body.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
