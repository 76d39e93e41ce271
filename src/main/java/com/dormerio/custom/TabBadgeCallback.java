/*
 * Lets a pager adapter supply per-tab badge counts and hear of tab selection.
 */
package com.dormerio.custom;

public interface TabBadgeCallback {
	public int getBadgeNumber(int pos);
	public void onItemWithBadgeClicked(int pos);
}
