/*
 * Wraps one MobileWebView for each view lifetime. onCreateView builds it without a url, installs
 * clients that forward page start, finish and progress, adds a listener that forwards scroll and
 * size, and then loads the stored url. The web view field is set in onCreateView and cleared in
 * onDestroyView, so every accessor checks it and falls back to 0, false, "" or no action while
 * there is no view. Back-button visibility is changed on the host activity's view with id
 * btn_back. Exceptions are printed rather than thrown.
 */
package com.belrito.zsdk.gui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.belrito.zsdk.R;
import com.belrito.zsdk.api.PostTask;
import com.belrito.zsdk.js.JsHandler;

import java.util.HashMap;

/**
 * One page of the SDK's web UI: a {@link MobileWebView} on a url, with page script able to call
 * the SDK through "JsHandler". Page and scroll events go to the {@link EventListener}.
 */
public class MobileWebFragment extends Fragment {

	private static String TAG = MobileWebFragment.class.getSimpleName();

	public interface EventListener {
		void onScrollChanged(WebView v, int l, int t, int oldl, int oldt);

		void onSizeChanged(WebView v, int w, int h, int oldw, int oldh);

		void onPageStarted(WebView v, String url, Bitmap favicon);

		void onPageFinished(WebView v, String url);

		void onProgressChanged(WebView v, int newProgress);
	}

	/**
	 * Loaded once the view is built; when it is null the view starts blank.
	 */
	private String url;
	/**
	 * Survives view re-creation, because onCreateView re-applies it to each new web view.
	 */
	private String webViewTag;
	/**
	 * May be null or set at any time; each forwarding callback reads it when the event fires, so a
	 * later setEventListener also reaches the current view.
	 */
	private EventListener eventListener;
	private MobileWebView webView;

	public MobileWebFragment() {
	}

	public MobileWebFragment(String url) {
		this.url = url;
	}

	public void setEventListener(EventListener listener) {
		this.eventListener = listener;
	}

	/** Kept and applied with setTag when the web view is created; also applied now if it exists. */
	public void setWebViewTag(String tag) {
		try {
			this.webViewTag = tag;
			if (webView != null)
				webView.setTag(tag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			Log.d(TAG, "onCreateView: " + url);
			// Passing a null url holds off loading until the clients below are installed, so the
			// first page's start and progress events reach the listener.
			MobileWebView view = MobileWebView.create(getActivity(), null, new JsHandler(getActivity(), this));
			view.setTag(webViewTag);
			// Replaces the plain WebViewClient that create installed; the super calls keep the
			// default behaviour.
			view.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView v, String pageUrl, Bitmap favicon) {
					super.onPageStarted(v, pageUrl, favicon);
					if (eventListener != null)
						eventListener.onPageStarted(v, pageUrl, favicon);
				}

				@Override
				public void onPageFinished(WebView v, String pageUrl) {
					super.onPageFinished(v, pageUrl);
					if (eventListener != null)
						eventListener.onPageFinished(v, pageUrl);
				}
			});
			view.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView v, int newProgress) {
					super.onProgressChanged(v, newProgress);
					if (eventListener != null)
						eventListener.onProgressChanged(v, newProgress);
				}
			});
			view.setListener(new MobileWebView.Listener() {
				@Override
				public void onScrollChanged(WebView v, int l, int t, int oldl, int oldt) {
					if (eventListener != null)
						eventListener.onScrollChanged(v, l, t, oldl, oldt);
				}

				@Override
				public void onSizeChanged(WebView v, int w, int h, int oldw, int oldh) {
					if (eventListener != null)
						eventListener.onSizeChanged(v, w, h, oldw, oldh);
				}
			});
			webView = view;
			if (url != null)
				view.loadUrl(url);
			return view;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the reference along with the view, so callers get the fallback values instead of
		// touching a destroyed web view.
		webView = null;
	}

	/** The web view, or null while the fragment has no view. */
	public MobileWebView getWebView() {
		return webView;
	}

	public int getScrollX() {
		try {
			if (webView != null)
				return webView.getScrollX();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int getScrollY() {
		try {
			if (webView != null)
				return webView.getScrollY();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public boolean canGoBack() {
		try {
			return webView != null && webView.canGoBack();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void goBack() {
		try {
			if (webView != null)
				webView.goBack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reload() {
		try {
			if (webView != null)
				webView.reload();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopLoading() {
		try {
			if (webView != null)
				webView.stopLoading();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The page title, else the page url, else "". */
	public String getTitle() {
		try {
			if (webView != null) {
				String title = webView.getTitle();
				// An empty title counts as none; for example, a title of "" falls through to the
				// page url.
				if (title != null && !title.isEmpty())
					return title;
				String pageUrl = webView.getUrl();
				if (pageUrl != null)
					return pageUrl;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/** Evaluates js in the page on the UI thread; does nothing without a web view. */
	public void invokeJavascript(final String js) {
		try {
			// Copied to a local so the Runnable keeps this view even if onDestroyView clears the
			// field before the Runnable runs.
			final MobileWebView view = webView;
			if (view == null)
				return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The null callback discards whatever the script returns.
						view.evaluateJavascript(js, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideButtonBack() {
		try {
			setButtonBackVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showButtonBack() {
		try {
			setButtonBackVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void postUrlWithLibraryHeaders(String url, HashMap<String, String> params) {
		try {
			// Passes a null callback, so only the page shows the answer.
			postUrlWithLibraryHeaders(url, params, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts params to url with the SDK headers; the answer is shown in this page, then passed to
	 * callback, which may be null.
	 */
	public void postUrlWithLibraryHeaders(String url, HashMap<String, String> params, PostTask.Callback callback) {
		try {
			// webView may be null here; postWithLibraryHeaders then skips showing the answer but
			// still calls callback.
			MobileWebView.postWithLibraryHeaders(getActivity(), webView, url, params, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setButtonBackVisibility(final int visibility) {
		final Activity activity = getActivity();
		// Without an activity there is no window to search for the button, so the call does
		// nothing.
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Searches the whole activity window, not this fragment's view, and changes
					// nothing if the layout has no btn_back.
					View btnBack = activity.findViewById(R.id.btn_back);
					if (btnBack != null)
						btnBack.setVisibility(visibility);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Runs r on the UI thread through the host activity, or through view when detached. */
	private void runOnUiThread(Runnable r, View view) {
		Activity activity = getActivity();
		// activity.runOnUiThread runs r at once when already on the UI thread, while view.post
		// always queues it.
		if (activity != null)
			activity.runOnUiThread(r);
		else
			view.post(r);
	}
}
