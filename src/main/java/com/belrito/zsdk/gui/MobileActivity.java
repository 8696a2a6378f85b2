/*
 * Shows a list of web pages as swipeable tabs inside a MobilePagerFragment, under a header bar
 * with back and close buttons. onCreate reads feature flags from the intent extras, attaches the
 * pager fragment and passes the JSON array under KEY_DATA to loadUrls. loadUrls reverses that
 * array, picks a starting tab that has a pending notification, and gives the pager a
 * MobPagerAdapter of MobileWebFragments. Web events and page changes come back through
 * mWebEventListener and mOnPageChangeListener, which use the shared currentPage index to update
 * the back button and tab strip. While the activity is resumed, a local broadcast receiver lets
 * other components reload pages, replace the tab list or finish the activity.
 */
package com.belrito.zsdk.gui;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.belrito.zsdk.Library;
import com.belrito.zsdk.R;
import com.belrito.zsdk.component.EventClientManager;
import com.belrito.zsdk.utils.DeviceUtils;
import com.belrito.zsdk.utils.LibraryAppsFlyerUtil;
import com.belrito.zsdk.utils.NotificationUtils;
import com.belrito.zsdk.utils.Res;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileActivity extends AppCompatActivity {

	private static String TAG = MobileActivity.class.getSimpleName();
	/**
	 * Intent extra holding a JSON array string of tab objects; each object is read for "action"
	 * (the page URL), "id" and an optional "title".
	 */
	public static String KEY_DATA = "data";
	public static String KEY_ENABLE_AUTOHIDE_HEADER_BAR = "autohide_header_bar";
	public static String KEY_ENABLE_SIDE_MENU = "enable_side_menu";	
	public static String KEY_ENABLE_TITLE = "enable_title";
	public static String KEY_IS_PAYMENT_FORM = "is_payment_form";
	public static String KEY_IS_LOGIN_FORM = "is_login_form";
	public static String KEY_IS_DASHBOARD_FORM = "is_dashboard_form";
	/**
	 * These initial values apply only when the launching intent has no extras; when extras exist,
	 * the first three flags default to true if their keys are absent and the form flags default to
	 * false.
	 */
	private boolean isEnableAutohideHeaderBar = false;
	private boolean isEnableSideMenu = true;
	private boolean isEnableTitle = true;
	private boolean isLoginForm = false;
	private boolean isDashboardForm = false;
	private boolean isPaymentForm = false;

	private RelativeLayout layoutRoot;
	private View layoutMain;
	private View layoutContent;
	private MobPagerAdapter adapter;
	private SideMenuAdapter lvAdapter;
	private ImageButton btnBack;
	private ImageButton btnClose;
	private float density;

	private boolean isScrollAnimating;
	private boolean isLockingHeaderBar;
	/**
	 * Index into the adapter's reversed item list; loadUrls resets it to 0 before choosing a
	 * starting tab.
	 */
	private int currentPage;
	private boolean isShowingOfferWall;
	private boolean isOfferWallOpened = false;

	private String TAG_FRAGMENT = "fragment_web";
	private MobilePagerFragment fragContent;
	/**
	 * Checked in onResume and cleared by reload(). Being static, it is shared by every instance of
	 * this activity.
	 */
	public static boolean shouldReload = false;

	/**
	 * On a real page change, refreshes the header and replays the new tab's scroll position into
	 * mWebEventListener. On every selection, including one that does not change currentPage, it
	 * clears that tab's notification and refreshes the tab strip so its badge goes away.
	 */
	private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		public void onPageSelected(int position) {
			try {
				if (position != currentPage) {
					currentPage = position;
					updateHeaderBar(position);

					MobileWebFragment frag = adapter.getItem(currentPage);
					mWebEventListener.onScrollChanged(frag.getWebView(), frag.getScrollX(), frag.getScrollY(), frag.getScrollX(),
							frag.getScrollY());
				}

				// getItemId returns -1 when the item has no readable "id", so the notification
				// lookup then uses -1.
				int id = (int) adapter.getItemId(position);
				if (NotificationUtils.hasNtf(MobileActivity.this, id)) {
					NotificationUtils.removeNtf(MobileActivity.this, id);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fragContent.notifyTabsChanged();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Shared by the pager fragment and by every MobileWebFragment created in
	 * MobPagerAdapter.setItems, so events from all tabs arrive here.
	 */
	private MobileWebFragment.EventListener mWebEventListener = new MobileWebFragment.EventListener() {

		@Override
		public void onScrollChanged(WebView webview, int l, int t, int oldl, int oldt) {
			try {
				// Scroll handling stops early unless auto-hide is enabled and the header bar is
				// not locked.
				if (!isEnableAutohideHeaderBar)
					return;
				if (isLockingHeaderBar)
					return;
				MobileWebView mwv = (MobileWebView) webview;

				int range = mwv.computeVerticalScrollRange();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onSizeChanged(WebView v, int w, int h, int oldw, int oldh) {

		}

		@Override
		public void onPageStarted(WebView webview, final String url, Bitmap favicon) {
			try {
				MobileActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MobileWebFragment fragWeb2 = adapter.getItem(currentPage);
						if (fragContent.countTabs() > 1 && !fragWeb2.canGoBack()) {
							fragContent.showTabs(true);
							isEnableAutohideHeaderBar = true;
						} else {
							fragContent.hideTabs(true);
							isEnableAutohideHeaderBar = false;
						}

						// On page start the back button is shown only for URLs that contain this
						// address; any other URL hides it until updateHeaderBar sets it again.
						if(url.contains("https://sdk05.gameportal.example/users/type_reset_password")){
							btnBack.setVisibility(View.VISIBLE);
						}else{
							btnBack.setVisibility(View.GONE);
						}
					}
				});
				// Exposes this activity's @JavascriptInterface methods to page scripts under the
				// name "android", which the script in updateHeaderBar calls as
				// window.android.onGetShareUrl.
				webview.addJavascriptInterface(MobileActivity.this, "android");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPageFinished(WebView webview, String url) {
			try {
				// The tag is the item index that setItems stores as a string, so events from tabs
				// other than the current one are ignored. A missing or non-numeric tag throws and
				// is caught.
				int index = Integer.parseInt((String) webview.getTag());
				if (index == currentPage)
					updateHeaderBar(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProgressChanged(WebView webview, int newProgress) {
			try {
				int index = Integer.parseInt((String) webview.getTag());
				if (index == currentPage)
					updateHeaderBar(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, and the buttons must be
		// found before initHeaderBar attaches their listeners.
		setContentView(R.layout.activity_mobile);

		FacebookSdk.sdkInitialize(getApplicationContext());

		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			isEnableAutohideHeaderBar = bundle.getBoolean(
					MobileActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, true);
			isEnableSideMenu = bundle.getBoolean(
					MobileActivity.KEY_ENABLE_SIDE_MENU, true);
			isEnableTitle = bundle.getBoolean(
					MobileActivity.KEY_ENABLE_TITLE, true);
			isLoginForm = bundle.getBoolean(
					MobileActivity.KEY_IS_LOGIN_FORM);
			isDashboardForm = bundle.getBoolean(
					MobileActivity.KEY_IS_DASHBOARD_FORM);
			isPaymentForm = bundle.getBoolean(
					MobileActivity.KEY_IS_PAYMENT_FORM);

		}

		layoutRoot = findViewById(R.id.layout_root);
		layoutMain = findViewById(R.id.layout_main);
		layoutContent = findViewById(R.id.layout_content);

		btnBack = findViewById(R.id.btn_back);
		btnClose = findViewById(R.id.btn_close);

		try {
			density = DeviceUtils.getDensity(this);
			initHeaderBar();

			// fragContent has to exist before loadUrls runs, because loadUrls passes the adapter
			// to it.
			fragContent = new MobilePagerFragment(this);
			fragContent.addOnPageChangeListener(mOnPageChangeListener);
			fragContent.setWebEventListener(mWebEventListener);

			FragmentManager fragMgr = getSupportFragmentManager();
			FragmentTransaction fragTran = fragMgr.beginTransaction();
			fragTran.add(layoutContent.getId(), fragContent, TAG_FRAGMENT);
			fragTran.commit();

			try {
				// If there are no extras or the string is not a JSON array, the exception is
				// caught and no tabs are loaded.
				String data = getIntent().getExtras().getString(KEY_DATA);
				JSONArray urls = new JSONArray(data);
				loadUrls(urls);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The receiver is registered here and unregistered in onPause, so broadcasts are
			// handled only while the activity is in the foreground.
			LocalBroadcastManager.getInstance(this).registerReceiver(
				  mBroadcastReceiver, new IntentFilter("com.belrito.zsdk.broadcast"));

			// The receiver was registered just above, so it also gets this broadcast; the
			// "float_button" category leaves isShowingOfferWall unchanged and matches none of the
			// later branches.
			Intent intent = new Intent("com.belrito.zsdk.broadcast");
			intent.putExtra("category", "float_button");
			intent.putExtra("message", "hide");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			if (shouldReload)
				reload();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Activity results are forwarded to the Library singleton so its own flows can handle
			// them.
			Library.getInstance().onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		try {
			Log.i(TAG, "onBackPressed:" + currentPage);
			MobileWebFragment frag = adapter.getItem(currentPage);
			if (frag.canGoBack()) {
				frag.goBack();
			} else {
				Library.getInstance().close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The adapter is created once and reused; later calls replace only its items.
	 */
	public void loadUrls(JSONArray urls) {
		try {

			if (adapter == null) {
				adapter = new MobPagerAdapter(getSupportFragmentManager());
			}
			currentPage = 0;
			// Tabs are shown in reverse order of the received list
			JSONArray _urls = new JSONArray();
			// Builds a reversed copy, so [A, B, C] becomes [C, B, A]; entries that are not JSON
			// objects are skipped.
			for (int i = urls.length() - 1; i >= 0; i--) {
				try {
					_urls.put(urls.getJSONObject(i));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Start on the first tab that has a pending notification
			for (int i = _urls.length() - 1; i >= 0; i--) {
				try {
					JSONObject obj = _urls.getJSONObject(i);
					if (obj.has("id") && NotificationUtils.hasNtf(MobileActivity.this, obj.getInt("id")))
						currentPage = i;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				// Items must be set before the adapter is passed on, so the pager sees the new
				// fragments and the chosen start page.
				adapter.setItems(_urls);
				fragContent.setAdapter(adapter, currentPage);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reload() {
		try {
			// The flag is cleared before reloading so that one request reloads once. Every tab is
			// reloaded, not just the visible one.
			shouldReload = false;
			for (int i = 0; i < adapter.getCount(); i++) {
				MobileWebFragment fragWeb = adapter.getItem(i);
				fragWeb.reload();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initHeaderBar() {
		try {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						// Login is checked before payment, so at most one close event is recorded
						// per tap. The flag is cleared so a later tap does not record it again.
						// The event is saved on a new thread; the tracker call stays on the UI
						// thread.
						if (isLoginForm) {
							LibraryAppsFlyerUtil.getInstance().trackEvent(getApplicationContext(), "ft_login_closed", null);
							new Thread(new Runnable() {
								@Override
								public void run() {
									EventClientManager.getInstance(MobileActivity.this).saveEventClient(
											"normal",
											"ft_login_closed", null);
								}
							}).start();
							isLoginForm = false;
						}else if (isPaymentForm) {
							LibraryAppsFlyerUtil.getInstance().trackEvent(getApplicationContext(), "ft_payment_closed", null);
							new Thread(new Runnable() {
								@Override
								public void run() {
									EventClientManager.getInstance(MobileActivity.this).saveEventClient(
											"normal",
											"ft_payment_closed", null);
								}
							}).start();
							isPaymentForm = false;
						}
						

					} catch (Exception e) {
						e.printStackTrace();
						// If tracking throws, all form flags are reset. Library.close still runs
						// on every path.
						isDashboardForm = false;
						isLoginForm = false;
						isPaymentForm = false;
					}
					Library.getInstance().close();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns without doing anything when the position has no fragment (getItem returns null) or
	 * the fragment is not attached yet.
	 */
	private void updateHeaderBar(final int position) {
		try {
			final MobileWebFragment fragWeb = adapter.getItem(position);
			if (fragWeb == null)
				return;

			if (!fragWeb.isAdded())
				return;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On login forms the back button is left as it is, so this method cannot show
					// or hide it there.
					if(!isLoginForm){
						if (fragWeb.canGoBack()) {
							btnBack.setVisibility(View.VISIBLE);
						} else {
							btnBack.setVisibility(View.GONE);
						}
					}

				}
			});

			// Runs in the page: it calls the page's getShareUrl if that function exists and sends
			// the result to onGetShareUrl; if the function is missing or throws, it sends an empty
			// string.
			final String script = "if (typeof getShareUrl === 'function') {\t\t\t\t\t\t\t\ttry {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twindow.android.onGetShareUrl(getShareUrl());\t\t\t\t\t} catch (err) {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twindow.android.onGetShareUrl('');\t\t\t\t\t\t\t\t\tconsole.log(err);\t\t\t\t\t\t\t\t\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t} else {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twindow.android.onGetShareUrl('');\t\t\t\t\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
			fragWeb.invokeJavascript(script);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void showProgressBar() {
		try {
			MobileActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * isShowingOfferWall becomes true for "mobOpenOfferWall", stays as it was for "float_button",
	 * and becomes false for any other category, including null. The second chain then dispatches
	 * on the category; a null category matches none of its branches.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String category = intent.getStringExtra("category");
				Log.d(TAG, "mBroadcastReceiver category: " + category);

				if("mobOpenOfferWall".equalsIgnoreCase(category)) {
					isShowingOfferWall = true;
				} else if("float_button".equalsIgnoreCase(category)){

				} else {
					isShowingOfferWall = false;
				}

				if("gcm".equalsIgnoreCase(category)) {
					String id = intent.getStringExtra("id");
					if(id != null) {
						// A "gcm" message with an id refreshes the tab strip so notification
						// badges are redrawn.
						fragContent.notifyTabsChanged();
					}

				} else if("dashboard".equalsIgnoreCase(category)) {
					try {
						// The tabs are hidden before the new list is loaded, and hiding failures
						// are caught separately so that loadUrls still runs.
						fragContent.hideTabs(false);
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						String data = intent.getStringExtra("urls");
						JSONArray urls = new JSONArray(data);
						loadUrls(urls);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				else if("finish_facebook_upgrade".equalsIgnoreCase(category)) {
					finish();
				}

				else if("dashboard_close".equalsIgnoreCase(category)) {
					finish();
				}

				else if("reload".equalsIgnoreCase(category)) {
					reload();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@JavascriptInterface
	public void onGetShareUrl(String msg) {
		try {
			JSONObject obj = new JSONObject(msg);
			String url = obj.getString("url");
			String title = obj.getString("title");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

				}
			});
		} catch (JSONException ex) {

		}
	}

	/**
	 * Keeps a parallel list of MobileWebFragments for the JSON items. Returning POSITION_NONE from
	 * getItemPosition makes the pager recreate every page when the data changes.
	 */
	private class MobPagerAdapter extends FragmentPagerAdapter {
		private FragmentManager fm;
		private JSONArray items;
		private ArrayList<MobileWebFragment> fragments = new ArrayList<MobileWebFragment>();

		public MobPagerAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
		}

		public void setItems(JSONArray items) {
			// Old fragments are stopped and removed before the list is replaced. Items without an
			// "action" string are skipped, and each WebView tag is the item's index in the JSON
			// array.
			releaseFragments();
			this.items = items;
			fragments = new ArrayList<MobileWebFragment>();
			for (int i = 0; i < items.length(); i++) {
				try {
					String url = items.getJSONObject(i).getString("action");
					MobileWebFragment fragment = new MobileWebFragment(url);
					fragment.setEventListener(mWebEventListener);
					fragment.setWebViewTag("" + i);
					fragments.add(fragment);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(TAG, "crash on function setItems");
				}
			}
		}

		@Override
		public MobileWebFragment getItem(int position) {
			try {
				MobileWebFragment fragment = fragments.get(position);
				return fragment;
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			try {
				return items.getJSONObject(position).getInt("id");
			} catch (Exception e) {
			}
			return -1;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			try {
				return fragments.size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			try {
				JSONObject object = items.getJSONObject(position);
				int id = object.getInt("id");
				if (object.has("title")) {
                    String title = object.getString("title").toUpperCase(Locale.ENGLISH);
                    if (NotificationUtils.hasNtf(MobileActivity.this, id)) {
                        Drawable d = Res.drawable(MobileActivity.this, R.drawable.ic_notification_tab_strip);
                        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                        SpannableString str = new SpannableString(title + "  ");
                        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                        str.setSpan(span, title.length() + 1, title.length() + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        return str;
                    }
					return title;
				}
			} catch (Exception e) {

			}
			return "Tab " + position;
		}

		/**
		 * commitNow removes each fragment synchronously, before the new list is built. If one
		 * removal throws, the remaining fragments are left attached.
		 */
		private void releaseFragments() {
			try {
				if (fragments != null) {
					for (MobileWebFragment fragment : fragments) {
						fragment.stopLoading();
						fm.beginTransaction().remove(fragment).commitNow();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Describes one side-menu entry: its label, icon URL, display type, optional child tab items
	 * and notification ids.
	 */
	private class SideMenuModel {
		static final int DEFAULT = 0;
		static final int EXTERNAL = 1;

		private int id;
		private String iconUrl;
		private String label;
		private JSONArray items;
		private String command;
		private String params;
		int type = SideMenuModel.DEFAULT;
		private int[] ids;

		public int[] getIds() {
			return ids;
		}

		public void setIds(int[] ids) {
			this.ids = ids;
		}

		public SideMenuModel(final int id, final String iconUrl, final String label, int type) {
			this.id = id;
			this.iconUrl = iconUrl;
			this.label = label;
			this.type = type;
		}

		public SideMenuModel(final int id, final String iconUrl, final String label) {
			this(id, iconUrl, label, SideMenuModel.DEFAULT);
		}

		public int getId() {
			return id;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setItems(final JSONArray items) {
			this.items = items;
		}

		public void setAction(String command, String params) {
			this.command = command;
			this.params = params;
		}

		public String getCommand() {
			return command;
		}

		public String getParams() {
			return params;
		}

		/**
		 * An entry counts as tabbed only when it has two or more child items.
		 */
		public boolean isTabbed() {
			return items != null && items.length() > 1;
		}

		/**
		 * True if the entry's own id has a notification or, for a tabbed entry, any child item's
		 * id does. Children whose id cannot be read are skipped.
		 */
		public boolean hasNtf() {
			if (NotificationUtils.hasNtf(MobileActivity.this, id))
				return true;

			if (isTabbed()) {
				for (int i = 0; i < items.length(); i++) {
					try {
						JSONObject object = items.getJSONObject(i);
						int tabId = object.getInt("id");
						if (NotificationUtils.hasNtf(MobileActivity.this, tabId))
							return true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return false;
		}

		public JSONArray getItems() {
			return items;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * While the header animates, the content view is resized to layoutMain's height at start and
	 * again at end. At the end the tabs are also refreshed, and isScrollAnimating stays true until
	 * then.
	 */
	private Animator.AnimatorListener mHeaderAnimatorListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationCancel(Animator arg0) {

		}

		@Override
		public void onAnimationEnd(Animator arg0) {
			try {
				MobileActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ViewGroup) layoutMain).updateViewLayout(layoutContent,
								new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutMain.getHeight()));
						fragContent.updateTabs();
						isScrollAnimating = false;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onAnimationRepeat(Animator arg0) {

		}

		@Override
		public void onAnimationStart(Animator arg0) {
			try {
				isScrollAnimating = true;
				MobileActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ViewGroup) layoutMain).updateViewLayout(layoutContent, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutMain.getHeight()));
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private class SideMenuAdapter extends ArrayAdapter<SideMenuModel> {
		private Activity context;
		private List<SideMenuModel> items;

		public SideMenuAdapter(Activity context, List<SideMenuModel> items) {
			super(context, R.layout.sidemenu_item);
			this.context = context;
			this.items = items;
		}

		@Override
		public SideMenuModel getItem(int pos) {
			return items.get(pos);
		}

		public int getCount() {
			return items.size();
		}

		/**
		 * Each call inflates a new row view. The icon is loaded with Glide using the application
		 * context.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = this.context.getLayoutInflater().inflate(R.layout.sidemenu_item, null);

			ImageView image = (ImageView) itemView.findViewById(R.id.image);
			image.setScaleType(ImageView.ScaleType.FIT_XY);

			TextView label = (TextView) itemView.findViewById(R.id.label);

			ImageView imgExternal = (ImageView) itemView.findViewById(R.id.image2);

			label.setText(items.get(position).label);

			Glide.with(getApplicationContext())
					.load(items.get(position).iconUrl)
					.into(image);

			// External entries show a marker icon. A notification on any listed id or on the
			// entry's own id replaces that icon in the same view with the notification icon.
			if (items.get(position).type == SideMenuModel.EXTERNAL) {
				imgExternal.setImageResource(R.drawable.ic_external_sm);
				imgExternal.setVisibility(View.VISIBLE);
			} else {
				imgExternal.setVisibility(View.GONE);
			}

			try {
				for(int i = 0; i < items.get(position).getIds().length; i ++){
					if (NotificationUtils.hasNtf(context, items.get(position).getIds()[i])) {
						imgExternal.setImageResource(R.drawable.ic_notification);
						imgExternal.setVisibility(View.VISIBLE);
					}
				}

				if (NotificationUtils.hasNtf(context, items.get(position).getId())) {
					imgExternal.setImageResource(R.drawable.ic_notification);
					imgExternal.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return itemView;
		}
	}

}
