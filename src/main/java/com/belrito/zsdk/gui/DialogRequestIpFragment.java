/*
 * Shows a page, by default the IP request url, as a dialog whose whole content is one
 * MobileWebView with this fragment bound into its JsHandler. The listener passed to setOnRequestIp
 * is kept here so the page's script handler can reach it. If building the view throws, the error
 * is printed and onCreateView returns null, which leaves the dialog empty.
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
 * Dialog showing the IP request page; what its script sends through JsHandler goes to the
 * {@link OnRequestIp} listener.
 */
public class DialogRequestIpFragment extends DialogFragment {

	private static String TAG = DialogRequestIpFragment.class.getSimpleName();
	private String url = Constants.URL_REQUESTIP;
	private OnRequestIp onRequestIp;

	public interface OnRequestIp {
		void OnGetResquestIp(String params);
	}

	public DialogRequestIpFragment() {
	}

	public DialogRequestIpFragment(String url) {
		this.url = url;
	}

	public OnRequestIp getOnRequestIp() {
		return onRequestIp;
	}

	public void setOnRequestIp(OnRequestIp onRequestIp) {
		this.onRequestIp = onRequestIp;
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
