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

	public MobileHaveBackButtonFragment(String url) {
		this.url = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			Log.d(TAG, "onCreateView: " + url);
			webView = MobileWebView.create(getActivity(), url, new JsHandler(getActivity(), this));
			return webView;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		webView = null;
	}

	/**
	 * Posts params to url with the SDK headers. The answer is shown in the web view (if there is one
	 * by then) with url as base, then passed to callback; a failure only goes to callback,
	 * which may be null.
	 */
	public void postUrlWithLibraryHeaders(final String url, HashMap<String, String> params,
			final PostTask.Callback callback) {
		try {
			Log.d(TAG, "postUrlWithLibraryHeaders: " + url);
			new PostTask(getActivity(), url, params, true, new PostTask.Callback() {
				@Override
				public void onSuccess(String response) {
					try {
						if (webView != null)
							webView.loadDataWithBaseURL(url, response, "text/html", "UTF-8", null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (callback != null)
						callback.onSuccess(response);
				}

				@Override
				public void onFailure(Throwable throwable) {
					if (callback != null)
						callback.onFailure(throwable);
				}
			}).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
