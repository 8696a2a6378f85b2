/*
 * Clears login state in a fixed order: the stored cookies preference, all WebView session and
 * persistent cookies, the GameConfigManager login, then the FacebookManager session. An exception
 * at any step is printed and skips every later step.
 */
package com.belrito.zsdk.api;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.belrito.zsdk.Library;
import com.belrito.zsdk.component.FacebookManager;
import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.utils.Preference;

public class LogoutTask extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		try {


			Preference.remove(Library.getApplicationContext(), "shared_pref_cookies");

			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			cookieManager.removeAllCookie(); // Remove for all cookies (Session and Persistent)

			GameConfigManager.getInstance().clearLogin();
			FacebookManager.getInstance().logout();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
