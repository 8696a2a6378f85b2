/*
 * Shows a web page, by default the social url, as the whole content of a dialog, built as a
 * MobileWebView whose JsHandler is given this fragment. If building the view throws, the error is
 * printed and onCreateView returns null, which leaves the dialog empty.
 */
package com.belrito.zsdk.gui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.zsdk.js.JsHandler;
import com.belrito.zsdk.utils.Constants;

/**
 * Dialog showing the social page; its script can close the dialog through JsHandler.
 */
public class DialogSocialFragment extends DialogFragment {

	private static String TAG = DialogSocialFragment.class.getSimpleName();
	private String url = Constants.URL_SOCIAL;

	public DialogSocialFragment() {
	}

	public DialogSocialFragment(String url) {
		this.url = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			Log.d(TAG, "onCreateView: " + url);
			return MobileWebView.create(getActivity(), url, new JsHandler(getActivity(), this));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
