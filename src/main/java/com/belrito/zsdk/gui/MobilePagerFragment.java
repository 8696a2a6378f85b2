package com.belrito.zsdk.gui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the SDK's web pages in a ViewPager with a tab strip on top. Settings made before the view
 * exists are kept and applied when it is created.
 */
public class MobilePagerFragment extends Fragment {

	private static String TAG = MobilePagerFragment.class.getSimpleName();
	private static final long TABS_ANIMATION_MS = 200;

	/**
	 * Set only by the one-argument constructor. When null, the views are built with the inflater's
	 * context.
	 */
	private Activity activity;
	private ViewPager viewPager;
	private PagerTabStrip tabStrip;
	/** Stable across view re-creation, since FragmentPagerAdapter names its pages by container id. */
	private int viewPagerId = View.NO_ID;

	private final List<ViewPager.OnPageChangeListener> pageChangeListeners = new ArrayList<>();
	private MobileWebFragment.EventListener webEventListener;
	private PagerAdapter adapter;
	private int page;
	private boolean isShowingTabs = true;

	public MobilePagerFragment() {
	}

	public MobilePagerFragment(Activity activity) {
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			Context context = activity != null ? activity : inflater.getContext();
			// Only the first view creation generates an id; later ones reuse it.
			if (viewPagerId == View.NO_ID)
				viewPagerId = View.generateViewId();

			ViewPager pager = new ViewPager(context);
			pager.setId(viewPagerId);

			PagerTabStrip strip = new PagerTabStrip(context);
			// The strip is added with TOP gravity, so the pager lays it out as a fixed bar above
			// the pages instead of treating it as a page.
			ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.gravity = Gravity.TOP;
			pager.addView(strip, lp);
			// Applies a showTabs or hideTabs call made while there was no view.
			strip.setVisibility(isShowingTabs ? View.VISIBLE : View.GONE);

			viewPager = pager;
			tabStrip = strip;

			// Listeners added before the view existed are attached here. The list keeps them for
			// every new pager.
			for (ViewPager.OnPageChangeListener listener : pageChangeListeners)
				pager.addOnPageChangeListener(listener);
			// An adapter and page set before the view existed are applied without scrolling.
			if (adapter != null) {
				pager.setAdapter(adapter);
				pager.setCurrentItem(page, false);
			}
			return pager;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that later calls only update the stored state until the next onCreateView.
		viewPager = null;
		tabStrip = null;
	}

	public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		try {
			// A listener added twice is kept twice.
			pageChangeListeners.add(listener);
			if (viewPager != null)
				viewPager.addOnPageChangeListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Kept for the pages; each MobileWebFragment gets its listener from the adapter that makes it. */
	public void setWebEventListener(MobileWebFragment.EventListener listener) {
		this.webEventListener = listener;
	}

	/** Sets the adapter and shows page without scrolling; kept until the view exists. */
	public void setAdapter(PagerAdapter adapter, int page) {
		try {
			Log.d(TAG, "setAdapter: page " + page);
			this.adapter = adapter;
			this.page = page;
			if (viewPager != null) {
				viewPager.setAdapter(adapter);
				viewPager.setCurrentItem(page, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when no adapter has been set.
	 */
	public int countTabs() {
		try {
			if (adapter != null)
				return adapter.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void showTabs(boolean animate) {
		try {
			setTabsShowing(true, animate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideTabs(boolean animate) {
		try {
			setTabsShowing(false, animate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Redraws tab titles and badges. */
	public void notifyTabsChanged() {
		try {
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only lays out the strip again; titles change through notifyTabsChanged.
	 */
	public void updateTabs() {
		try {
			if (tabStrip != null)
				tabStrip.requestLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The visibility changes at once; with animate a short fade runs on top of it (a GONE child with
	 * a running animation is still drawn until the fade ends).
	 */
	private void setTabsShowing(boolean show, boolean animate) {
		// Read before the flag is updated. Without it, a repeated show or hide would replay the
		// fade.
		boolean changed = isShowingTabs != show;
		isShowingTabs = show;
		// With no view only the flag changes, and onCreateView applies it later.
		if (tabStrip == null)
			return;
		// Ends a fade that is still running, so a quick show after a hide does not keep drawing
		// the old fade.
		tabStrip.clearAnimation();
		tabStrip.setVisibility(show ? View.VISIBLE : View.GONE);
		if (animate && changed) {
			AlphaAnimation fade = show ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
			fade.setDuration(TABS_ANIMATION_MS);
			tabStrip.startAnimation(fade);
		}
	}
}
