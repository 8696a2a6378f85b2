/*
 * Builds the single Retrofit client the SDK uses for its server calls and exposes each endpoint as
 * a method that returns an unexecuted Call. Every request passes through a shared OkHttp chain.
 * The chain logs headers, attaches device, app, session and character headers read from
 * GameConfigManager and helpers, and adds cookies kept in preferences. It then saves cookies from
 * responses back under the same preference key, so one cookie store is shared by all requests and
 * survives restarts. decode unwraps a response whose payload sits Base64-encoded under a data key.
 */
package com.belrito.zsdk.api;

import android.content.Context;
import android.util.Base64;

import com.belrito.zsdk.Library;
import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.model.EncodedResponse;
import com.belrito.zsdk.model.LoginResponse;
import com.belrito.zsdk.model.ZaloResponse;
import com.belrito.zsdk.utils.DeviceUtils;
import com.belrito.zsdk.utils.EncryptionUtils;
import com.belrito.zsdk.utils.LibraryAppsFlyerUtil;
import com.belrito.zsdk.utils.Preference;
import com.belrito.zsdk.utils.Utils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashSet;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class RestfulApi {
	/**
	 * Read once when the class loads; with no zsdk.server property the default host is used.
	 * Endpoint paths below start with a slash, so Retrofit resolves them against the host root and
	 * drops any path given in this property.
	 */
	private static final String API_BASE_URL = System.getProperty("zsdk.server", "https://api.sdk.example") + "/";
	/**
	 * Created lazily by getInstance without locking; creating it also builds the HTTP client and
	 * reassigns the static retrofit field.
	 */
	private static RestfulApi INSTANCE;
	private static Retrofit retrofit;
	private PlfRestService restService;

	public static RestfulApi getInstance () {
		if (INSTANCE == null)
			INSTANCE = new RestfulApi();

		return INSTANCE;
	}

	/**
	 * Each method of PlfRestService becomes a Retrofit proxy call here, and Gson parses response
	 * bodies into the declared model types.
	 */
	private RestfulApi() {
		OkHttpClient okHttpClient = getCommonClient();
		retrofit = new Retrofit.Builder()
				.baseUrl(API_BASE_URL)
				.addConverterFactory(GsonConverterFactory.create())
				.client(okHttpClient)
				.build();

		restService = retrofit.create(PlfRestService.class);
	}

	/**
	 * Application interceptors run in the order they are added: logging, header injection, cookie
	 * sending, then cookie storing closest to the network. Because logging comes first, its log
	 * shows each request before the pzae and Cookie headers are added.
	 */
	static OkHttpClient getCommonClient() {
		CookieManager cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
		loggingInterceptor.level(HttpLoggingInterceptor.Level.HEADERS);
		loggingInterceptor.redactHeader("Set-Cookie");
		loggingInterceptor.redactHeader("Cookie");
		loggingInterceptor.redactHeader("pzae-token");
		OkHttpClient httpClient = new OkHttpClient.Builder()
				.addInterceptor(loggingInterceptor)
				.addInterceptor(new Interceptor() {
					@Override public Response intercept(Chain chain) throws IOException {
						// Values are read on every request, so changes to the access token or
						// character info apply to the next call without rebuilding the client.
						Context context = Library.getApplicationContext();
						GameConfigManager manager = GameConfigManager.getInstance();
						Request original = chain.request();
						okhttp3.Request.Builder builder =  original.newBuilder()
								.addHeader("pzae-device", Utils.stringNormalize(DeviceUtils.getDevice()))
								.addHeader("pzae-os", Utils.stringNormalize(DeviceUtils.getOSInfo()))
								.addHeader("pzae-resolution", Utils.stringNormalize(DeviceUtils.getResolution(context)))
								.addHeader("pzae-sdk-version", Utils.stringNormalize(Utils.getSDKVersion(context)))
								.addHeader("pzae-app-version", Utils.stringNormalize(Utils.getGameVersion(context)))
								.addHeader("pzae-app-version-code", Utils.stringNormalize(Utils.getGameVersionCode(context)))
								.addHeader("pzae-network", Utils.stringNormalize(Utils.getNetwork(context)))
								.addHeader("pzae-orientation", Utils.stringNormalize(DeviceUtils.getScreenOrientation(context) + ""))
								.addHeader("pzae-distributor", Utils.stringNormalize(Utils.getReferrer(context)))
								.addHeader("pzae-locale", Utils.stringNormalize(DeviceUtils.getLanguage()))
								.addHeader("pzae-hash", Utils.getHash(context))
								.addHeader("pzae-advertising-id", Utils.stringNormalize(DeviceUtils.getAdvertisingID(context)));

						// Optional headers are added only for non-null values, so while the access
						// token or a character field is null that header is simply left out.
						if (manager.getAppKey(context) != null) {
							builder.addHeader("pzae-appkey", Utils.stringNormalize(GameConfigManager.getInstance().getAppKey(context)));
						}

						if (manager.getAccessToken() != null)	{
							builder.addHeader("pzae-token", Utils.stringNormalize(manager.getAccessToken()));
						}

						if (manager.getCharacterInfo().getRoleId() != null)	{
							builder.addHeader("pzae-role-id", Utils.stringNormalize(manager.getCharacterInfo().getRoleId()));
						}

						if (manager.getCharacterInfo().getAreaId() != null)	{
							builder.addHeader("pzae-area-id", Utils.stringNormalize(manager.getCharacterInfo().getAreaId()));
						}

						if (manager.getCharacterInfo().getRoleName() != null)	{
							builder.addHeader("pzae-role-name", Utils.stringNormalize(manager.getCharacterInfo().getRoleName()));
						}

						if (manager.getCharacterInfo().getAreaName() != null)	{
							builder.addHeader("pzae-area-name", Utils.stringNormalize(manager.getCharacterInfo().getAreaName()));
						}

						// Unlike most headers here, this id, like pzae-hash, is sent as returned
						// without stringNormalize.
						if (LibraryAppsFlyerUtil.getInstance().getAppsflyerId(context) != null) {
							builder.addHeader("pzae-appsflyer-id", LibraryAppsFlyerUtil.getInstance().getAppsflyerId(context));
						}

						okhttp3.Request request = builder.build();
						return chain.proceed(request);
					}
				})
				.addInterceptor(new Interceptor() {
					@Override public Response intercept(Chain chain) throws IOException {
						Context context = Library.getApplicationContext();
						okhttp3.Request.Builder builder =  chain.request().newBuilder();
						// Each stored Set-Cookie string is sent as its own Cookie header; when
						// nothing is stored the request goes out unchanged.
						HashSet<String> preferences = (HashSet<String>) Preference.getStringSet(context, "shared_pref_cookies", new HashSet<String>());
						for(String cookie : preferences)
						{
							builder.addHeader("Cookie", cookie);
						}
						return chain.proceed(builder.build());
					}
				})
				.addInterceptor(new Interceptor() {
					@Override public Response intercept(Chain chain) throws IOException {
						Response originalResponse = chain.proceed(chain.request());
						// A response's Set-Cookie headers replace the stored cookies of the same
						// names; cookies from earlier responses are kept.
						if (!originalResponse.headers("Set-Cookie").isEmpty()) {
							Context context = Library.getApplicationContext();

							// Nhan cookie trong moi header
							HashSet<String> cookies = new HashSet<>(Preference.getStringSet(context, "shared_pref_cookies", new HashSet<String>()));
							for(String header : originalResponse.headers("Set-Cookie"))
							{
								// The name is the text up to and including the first '=', so
								// "sid=abc; Path=/" gives "sid=" and replaces an older stored
								// "sid=..." entry. With no '=', indexOf gives -1, the name is
								// empty and every stored cookie is removed before this header is
								// added.
								final String name = header.substring(0, header.indexOf('=') + 1);
								cookies.removeIf(cookie -> cookie.startsWith(name));
								cookies.add(header);
							}

							// Saving happens only when the response had Set-Cookie headers; other
							// responses leave the store untouched.
							Preference.save(context, "shared_pref_cookies", cookies);
						}
						return originalResponse;
					}
				})
				.build();

		return httpClient;
	}

	/**
	 * Returns the result of the EncryptionUtils decryption helper applied to the Base64-decoded
	 * data field. Returns null when the JSON cannot be parsed or has no data key.
	 */
	static String decode(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.has("data")) {
				byte[] decode = Base64.decode(jsonObject.getString("data"), Base64.DEFAULT);
				return EncryptionUtils.decryptionDataBlowfish(decode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
	/***********
	 * Services
	 ***********/
	private interface PlfRestService {
		@GET("/kiemma/ella.json")
		Call<EncodedResponse> getPayItem(@Query("state") String state);

		@POST("/kiemma/saCl.json")
		@FormUrlEncoded
		Call<ResponseBody> saveEventClient(@Field("data") String data);

		@GET("/kiemma/bfAu.json")
		Call<EncodedResponse> getInfoBeforeAuthen(@Query("sign") String sign);

		/**
		 * Sent as a POST with the sign only in the query string and no request body.
		 */
		@POST("/kiemma/afAu.json")
		Call<EncodedResponse> getInfoAfterAuthen(@Query("sign") String sign);

		@POST("/kiemma/saFC.json")
		@FormUrlEncoded
		Call<ResponseBody> registerTokenAnd(@Field("regid") String regid);

		@POST("/kiemma/peNa.json")
		@FormUrlEncoded
		Call<ResponseBody> saveCharacter(@Field("roleid") String roleId, @Field("areaid") String areaId,
										 @Field("rolename") String roleName, @Field("areaname") String areaName);

		@POST("/kiemma/ggCarge_ios.json")
		@FormUrlEncoded
		Call<ResponseBody> appGetInfo(@Field("transaction_receipt") String receipt, @Query("state") String state);

		@POST("/kiemma/nagF")
		@FormUrlEncoded
		Call<LoginResponse> upgradeToFacebook (@Field("token") String token, @Field("native") String isNative);

		@POST("/kiemma/valiLong.json")
		Call<ZaloResponse> getVerifyLoginZalo(@Query("zl_oauthCode") String oauthCode);

		@GET("/games/push_ms.json")
		Call<EncodedResponse> getIngameNoti();
	}

	/**
	 * The caller's token is sent as the state query parameter.
	 */
	public Call<EncodedResponse> getPayItem(String token) {
		return restService.getPayItem(token);
	}

	public Call<ResponseBody> saveEventClient(String data) {
		return restService.saveEventClient(data);
	}

	public Call<EncodedResponse> getInfoBeforeAuthen(String sign) {
		return restService.getInfoBeforeAuthen(sign);
	}

	public Call<EncodedResponse> getInfoAfterAuthen(String sign) {
		return restService.getInfoAfterAuthen(sign);
	}

	public Call<ResponseBody> registerTokenAnd (String regid) {
		return restService.registerTokenAnd(regid);
	}

	public Call<ResponseBody> saveCharacter(String roleId, String areaId, String roleName, String areaName) {
		return restService.saveCharacter(roleId, areaId, roleName, areaName);
	}

	/**
	 * Delegates to appGetInfo, which puts the receipt in the form body and state in the query
	 * string.
	 */
	public Call<ResponseBody> processGooglePayment(String receipt, String state) {
		return restService.appGetInfo(receipt, state);
	}

	public Call<LoginResponse> upgradeToFacebook(String accessToken) {
		// The native form field is always sent as the string true.
		return restService.upgradeToFacebook(accessToken, "true");
	}

	public Call<ZaloResponse> getVerifyLoginZalo(String oauthCode) {
		return restService.getVerifyLoginZalo(oauthCode);
	}

	public Call<EncodedResponse> getIngameNotiList() {
		return restService.getIngameNoti();
	}
}
