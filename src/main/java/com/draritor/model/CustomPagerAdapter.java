/*
 * Serves a Vector of ready-made views as ViewPager pages. Each page's key object is the view
 * itself, so instantiating and destroying just add and remove it, and isViewFromObject is an
 * identity check.
 */
package com.draritor.model;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

/** Shows the given views as the pages of a ViewPager, in their order. */
public class CustomPagerAdapter extends PagerAdapter {
	private Vector<View> pages;

	public CustomPagerAdapter(Context context, Vector<View> pages) {
		this.pages = pages;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		container.removeView((View) view);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public int getItemPosition(Object object) {
		int position = pages.indexOf(object);
		// A view no longer in the vector reports POSITION_NONE, so ViewPager drops its page;
		// others report their current index.
		return position < 0 ? POSITION_NONE : position;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
