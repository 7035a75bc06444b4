/*
 * Pages a ViewPager with fragments that are added to the FragmentManager without a container;
 * their views are attached to the pager by hand. The constructor registers the adapter as both the
 * pager's adapter and its page listener. Page selection is passed on to an optional extra
 * listener.
 */
package com.zenvirio.thermometer.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 以Fragment为页面的ViewPager适配器，构造时自行绑定到ViewPager
 */
public class MyFragmentViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

	private FragmentManager fragmentManager;
	private List<Fragment> fragments;
	private OnExtraPageChangeListener onExtraPageChangeListener;

	public MyFragmentViewPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, ViewPager viewPager) {
		this.fragmentManager = fragmentManager;
		this.fragments = fragments;
		viewPager.setAdapter(this);
		// Registering here takes the pager's single page-change listener slot and replaces any
		// listener set earlier.
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = fragments.get(position);
		if (!fragment.isAdded()) {
			// The tag is the fragment's simple class name. Running pending transactions at once
			// creates the fragment's view, so getView below is not null.
			fragmentManager.beginTransaction().add(fragment, fragment.getClass().getSimpleName()).commit();
			fragmentManager.executePendingTransactions();
		}
		// The view is attached only if it has no parent, so returning to a page whose view is
		// still attached does not add it twice.
		if (fragment.getView().getParent() == null) {
			container.addView(fragment.getView());
		}
		return fragment.getView();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only the view is detached; the fragment stays added and is reused by instantiateItem.
		container.removeView(fragments.get(position).getView());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if (onExtraPageChangeListener != null) {
			onExtraPageChangeListener.onExtraPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	public void setOnExtraChangeListener(OnExtraPageChangeListener onExtraPageChangeListener) {
		this.onExtraPageChangeListener = onExtraPageChangeListener;
	}

	/**
	 * 页面切换的额外回调
	 */
	public static class OnExtraPageChangeListener {
		/**
		 * Empty by default, so subclasses override only what they need.
		 */
		public void onExtraPageSelected(int i) {
		}
	}
}
