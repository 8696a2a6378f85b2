package com.belrito.zsdk.gui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrito.zsdk.api.PostTask;

import java.util.HashMap;

/**
 * WebView that reports scroll and size changes to a {@link Listener} and exposes its vertical
 * scroll range to callers outside the view.
 */
public class MobileWebView extends WebView {

	private static String TAG = MobileWebView.class.getSimpleName();

	/** Name under which the SDK's JsHandler is bound for page script. */
	static final String JS_HANDLER_NAME = "JsHandler";

	public interface Listener {
		void onScrollChanged(WebView v, int l, int t, int oldl, int oldt);

		void onSizeChanged(WebView v, int w, int h, int oldw, int oldh);
	}

	private Listener listener;

	public MobileWebView(Context context) {
		super(context);
	}

	public MobileWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds a web view with JavaScript and DOM storage enabled and a plain WebViewClient, binds
	 * jsHandler (if any) as "JsHandler" and loads url (if any). Callers that need their own clients
	 * pass a null url, set them, then load.
	 */
	static MobileWebView create(Context context, String url, Object jsHandler) {
		MobileWebView webView = new MobileWebView(context);
		WebSettings settings = webView.getSettings();
		// JsHandler calls need JavaScript on; DOM storage lets pages use localStorage.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// With a client set, links load inside this view instead of opening another app.
		webView.setWebViewClient(new WebViewClient());
		if (jsHandler != null)
			webView.addJavascriptInterface(jsHandler, JS_HANDLER_NAME);
		if (url != null) {
			Log.d(TAG, "load: " + url);
			webView.loadUrl(url);
		}
		return webView;
	}

	/**
	 * Posts params to url with the SDK headers. The answer is shown in view (if any) with url as
	 * base, then passed to callback (if any); a failure only goes to callback.
	 */
	static void postWithLibraryHeaders(Activity activity, final MobileWebView view, final String url,
			HashMap<String, String> params, final PostTask.Callback callback) {
		Log.d(TAG, "postWithLibraryHeaders: " + url);
		new PostTask(activity, url, params, true, new PostTask.Callback() {
			@Override
			public void onSuccess(String response) {
				if (view != null)
					view.loadDataWithBaseURL(url, response, "text/html", "UTF-8", null);
				if (callback != null)
					callback.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable throwable) {
				if (callback != null)
					callback.onFailure(throwable);
			}
		}).execute();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Listener exceptions are printed, not rethrown, so they do not break the view's own
		// scroll handling.
		try {
			if (listener != null)
				listener.onScrollChanged(this, l, t, oldl, oldt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Exceptions are printed here for the same reason as in onScrollChanged.
		try {
			if (listener != null)
				listener.onSizeChanged(this, w, h, oldw, oldh);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Same value as the view's own, made public so hosts can read it. */
	@Override
	public int computeVerticalScrollRange() {
		try {
			return super.computeVerticalScrollRange();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns 0 if the view throws.
		return 0;
	}
}
