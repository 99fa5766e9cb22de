package com.draritor.model;

import android.view.View;

import java.util.Vector;

/** The info pages' adapter: the given views, one a page. */
public class CustomInfoAdapter extends CustomPagerAdapter {

	public CustomInfoAdapter(Vector<View> pages) {
		super(null, pages);
	}
}
