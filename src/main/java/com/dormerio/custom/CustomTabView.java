/*
 * Builds one equal-width tab per adapter page inside a given LinearLayout and keeps tab highlight
 * and badges in step with a ViewPager. set() must run first, since hide, getViewOf and selectChild
 * use the pager and container it stores. Taps and page changes both go through selectChild, which
 * clears every highlight, moves the pager, highlights the chosen tab and, for a TabBadgeCallback
 * adapter, hides its badge and reports it.
 */
package com.dormerio.custom;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormerio.R;
import com.dormerio.util.Util;

public class CustomTabView {

	Context context;
	ViewPager pager;
	LayoutInflater inflater;
	LinearLayout container;
	public CustomTabView(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void hide() {
		container.setVisibility(View.GONE);
	}

	public void set(ViewPager pager, LinearLayout container) {
		this.pager = pager;
		this.container = container;
		final PagerAdapter adapter = pager.getAdapter();
		int max = adapter.getCount();
		for (int i = 0; i < max; i++) {
			// getPageTitle must return non-null for every page, as toString is called on it.
			final String title = adapter.getPageTitle(i).toString();
			// Zero width with weight 1 splits the row equally among the tabs.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					0, context.getResources().getDimensionPixelOffset(R.dimen.toolbar_height));
			params.weight = 1;

			View view = inflater.inflate(R.layout.message_tab_container, null);
			final TextView badgeCount = (TextView) view.findViewById(R.id.count);
			badgeCount.setTypeface(Util.getPrimaryTypeFace(context));
			view.setLayoutParams(params);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(title);
			text.setTypeface(Util.getPrimaryTypeFace(context));
			container.addView(view);
			final int index = i;
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectChild(index, adapter);

				}
			});
			if (i == pager.getCurrentItem())
				view.setBackgroundColor(context.getResources().getColor(
						R.color.tab_active));

			// A badge shows only for a positive count on a tab other than the current one;
			// otherwise it is hidden.
			if (adapter instanceof TabBadgeCallback) {
				int count = ((TabBadgeCallback) adapter).getBadgeNumber(i);
				if (count > 0) {
					if(pager!=null && pager.getCurrentItem()==i)
						badgeCount.setVisibility(View.GONE);
					else
						badgeCount.setText(count+"");
				}
				else
					badgeCount.setVisibility(View.GONE);
			} else
				badgeCount.setVisibility(View.GONE);
		}
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectChild(position, adapter);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Returns the tab view at pos, or null when set() hasn't run (the exception is swallowed) or
	 * no tab exists there.
	 */
	public View getViewOf(int pos) {
		View view=null;
		try
		{
			view = container.getChildAt(pos);
		}catch (Exception e){}
		return view;
	}
	
	/**
	 * Puts every tab back to the default background before selectChild highlights one.
	 */
	private void resetAllChilds() {
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			child.setBackgroundColor(context.getResources().getColor(
					R.color.tab_default));
		}
	}

	private void selectChild(int index, PagerAdapter adapter){
		resetAllChilds();
		pager.setCurrentItem(index);
		View containerView = container.getChildAt(index);
		containerView.setBackgroundColor(context.getResources().getColor(
				R.color.tab_active));
		TextView badgeCount = (TextView) containerView.findViewById(R.id.count);
		if (adapter instanceof TabBadgeCallback) {
			badgeCount.setVisibility(View.GONE);
			((TabBadgeCallback) adapter).onItemWithBadgeClicked(index);
		}
	}

}
