/*
 * Central store of server endpoints, request codes, preference keys, intent names, language codes
 * and key names shared across the SDK. Every endpoint URL is built once, at class initialization,
 * by appending a fixed path to BASE_URL_DOMAIN. The server can therefore be redirected with the
 * "zsdk.server" system property, but not by changing fields afterwards.
 */
package com.belrito.zsdk.utils;

public class Constants {
	 /**
	  * Public and non-final, but reassigning it later has no effect on endpoints, because
	  * BASE_URL_DOMAIN and every URL_ constant were already computed from it at class
	  * initialization.
	  */
	 public static String DOMAIN_NAME = "sdk05.gamesdk.example";
	public static String BASE_URL_DOMAIN = System.getProperty("zsdk.server", "https://" + DOMAIN_NAME);
	public static final String URL_USER = BASE_URL_DOMAIN + "/kiemma/lgo";
	public static final String URL_SOCIAL = BASE_URL_DOMAIN + "/kiemma/soGi";
	public static final String URL_LOGIN_GOOGLE_ACCOUNT = BASE_URL_DOMAIN + "/kiemma/fale";
	public static final String URL_RECEIVE_MAC_ADDRESS = BASE_URL_DOMAIN + "/kiemma/diDau";
	public static final String URL_RECEIVE_ACCESS_TOKEN = BASE_URL_DOMAIN + "/kiemma/lgoF";
	public static final String URL_UPDATE_FROM_FACEBOOK = BASE_URL_DOMAIN + "/kiemma/nagF";
	public static final String URL_PAYMENT = BASE_URL_DOMAIN + "/kiemma/chager_ios";
	public static final String URL_POPUP = BASE_URL_DOMAIN + "/kiemma/soPo";
	public static final String URL_REQUESTIP = BASE_URL_DOMAIN + "/kiemma/khoIP";
	public static final String URL_DASHBOARD = BASE_URL_DOMAIN + "/kiemma/even";
	public static final String URL_UPLOAD_ISSUE_IMAGE = BASE_URL_DOMAIN + "/kiemma/recc.json";

	public static final String SDK_VERSION = "1.0.6";

	public static final String STR_EVENT_OPEN_DASHBOARD = "open_dashboard";

	/**
	 * Values of the SHARED_PREF_ constants are all distinct, so no two names resolve to the same
	 * key; keep new ones distinct.
	 */
	public static final String SHARED_PREF_REFERRER = "shared_pref_referrer";

	/**
	 * Request codes in this file, including 10001, 0, 123 and 20002 below, are all distinct, so
	 * each result can be matched back to one action. Keep any new code distinct from all of them.
	 */
	public static final int REQUEST_CODE_FACEBOOK_INVITE_GAME = 64210;
	public static final int REQUEST_CODE_FACEBOOK_LOGIN = 64206;
	public static final int REQUEST_CODE_FACEBOOK_SHARE = 64207;
	public static final int REQUEST_CODE_FACEBOOK_INVITE = 64213;
	public static final int REQUEST_CODE_ZALO_LOGIN = 64725;

	public static final int REQUEST_CODE_GOOGLE_IN_APP_BILLING = 10001;
	public static final int REQUEST_CODE_LOGIN_PLAY_SERVICES = 0;
	
	public static final String REGISTER_FACE_BOOK = "register_facebook";
	public static final String REGISTER_GOOGLE_SIGNIN = "register_google_signin";
	public static final String REGISTER_PLAY_NOW = "register_play_now";

	public static final int REQUEST_OVERLAY_PERMISSION = 123;
	public static final String SHARED_PREF_FLOAT_BUTTON_DISMISS_TIME = "shared_pref_float_button_dismiss_time";
	public static final String SHARED_PREF_HIDE_FLOAT_BUTTON = "shared_pref_hide_float_button";

	public static final String SHARED_PREF_SHOW_ADS = "shared_pref_show_ads";


	public static final String SHARED_PREF_GIF = "shared_pref_gif";
	public static final String SHARED_PREF_FLOAT_BUTTON_SHOW_DIALOG = "shared_pref_float_button_show_dialog";

	public static final String SHARED_PREF_COOKIES = "shared_pref_cookies";
	public static final String SHARED_PREF_DB_ENABLED = "shared_pref_db_enabled";
	public static final String SHARED_PREF_MAIN_ACTIVITY = "shared_pref_main_activity";
	public static final String SHARED_PREF_OPEN_APP_TIME = "shared_pref_open_app_time";
	public static final String SHARED_PREF_NOTIFICATONS = "shared_pref_notificatons";


	public static final int REQUEST_CODE_PICKER = 20002;

	public static final String AF_ORDER_ID="af_order_id";

	public static final String COUNT_LAUNCHER="count_launcher";
	public static final String DEEPLINK ="deeplink";
	public static final String INTENT_CLOSE_PAYMENT = "intent_close_form_payment";
	public static final String INTENT_EXTRA_CLOSE_PAYMENT ="extra_close_form_payment";
	public static final String START_SESSION ="start_session";
	public static final String END_SESSION ="end_session";
	public static final String TAG_FRAGMENT = "tag_fragment";
	public static final String URL_PAY_BUTTON = "url_pay_button";
	/**
	 * These two values lack the "shared_pref_" prefix that the other SHARED_PREF_ values carry, so
	 * their exact strings must be used as written.
	 */
	public static final String SHARED_PREF_ENABLE_TIMER ="enable_timer";
	public static final String SHARED_PREF_TIMER="timer";

	/**
	 * Every INTER_ value is a lowercase hyphenated string with the "pzae-" prefix, as is X_REQUEST
	 * at the end.
	 */
	public static final String INTER_RESOLUTION = "pzae-resolution";
	public static final String INTER_SDK_VERSION = "pzae-sdk-version";


	public static final String INTER_ROLE_ID = "pzae-role-id";
	public static final String INTER_ROLE_NAME = "pzae-role-name";
	public static final String INTER_AREA_ID = "pzae-area-id";
	public static final String INTER_AREA_NAME = "pzae-area-name";


	public static final String INTER_LOCALE = "pzae-locale";
	public static final String INTER_ORIENTATION = "pzae-orientation";
	public static final String INTER_NETWORK = "pzae-network";
	public static final String INTER_TOKEN = "pzae-token";
	public static final String INTER_HASH = "pzae-hash";
	public static final String INTER_APPSFLYER_ID = "pzae-appsflyer-id";
	public static final String INTER_OS = "pzae-os";
	public static final String INTER_DEVICE = "pzae-device";
	public static final String INTER_DISTRIBUTOR = "pzae-distributor";
	public static final String INTER_APP_VERSION_CODE = "pzae-app-version-code";
	public static final String INTER_APP_VERSION = "pzae-app-version";
	public static final String INTER_ADVERTISING_ID = "pzae-advertising-id";

	/**
	 * Holds the same string as TAG_FRAGMENT, so both names refer to one tag value.
	 */
	public static final String TAG_FRAGMENT2 = "tag_fragment";
	/**
	 * The language codes are not in one format: some are three-letter forms, while others such as
	 * "es_es" and "zh_cn" are underscore-joined pairs. No single rule derives one code from
	 * another.
	 */
	public final static String LANG_VI = "vie";
	public final static String LANG_EN = "eng";
	public final static String LANG_ES = "es_es";
	public final static String LANG_TH = "tha";
	public final static String LANG_ID = "ind";
	public final static String LANG_CN = "zh_cn";

	public static final String STR_RELOAD = "str_reload";
	public static final String STR_CONNECTION_LOST  = "str_connection_lost";
	/**
	 * Intent filter action string, namespaced under the SDK package name.
	 */
	public static final String INTENT_FILTER = "com.belrito.zsdk.broadcast";
	public static final String X_REQUEST = "pzae-appkey";


}
