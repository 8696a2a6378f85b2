package com.belrito.zsdk.gui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.zsdk.api.PostTask;
import com.belrito.zsdk.js.JsHandler;
import com.belrito.zsdk.utils.Constants;

import java.util.HashMap;

/**
 * Dialog showing a web page (by default the Facebook upgrade page) whose script talks to the SDK
 * through JsHandler.
 */
public class MobileHaveBackButtonFragment extends DialogFragment {

	private static String TAG = MobileHaveBackButtonFragment.class.getSimpleName();
	private String url = Constants.URL_UPDATE_FROM_FACEBOOK;
	private MobileWebView webView;

	public MobileHaveBackButtonFragment() {
	}

	/**
	 * Re-creation by the framework uses the no-argument constructor, which falls back to the
	 * default url.
	 */
	public MobileHaveBackButtonFragment(String url) {
		this.url = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			Log.d(TAG, "onCreateView: " + url);
			// Kept for postUrlWithLibraryHeaders. If creation fails it stays null, and a posted
			// answer then only reaches the callback.
			webView = MobileWebView.create(getActivity(), url, new JsHandler(getActivity(), this));
			return webView;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts params to url with the SDK headers; the answer is shown in this dialog's page, then
	 * passed to callback, which may be null.
	 */
	public void postUrlWithLibraryHeaders(String url, HashMap<String, String> params, PostTask.Callback callback) {
		try {
			MobileWebView.postWithLibraryHeaders(getActivity(), webView, url, params, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
