/*
 * Backs a two-page pager. Page 0 shows all categories, fetched from the network, in a two-column
 * grid. The other page shows the user's categories in one column, drawing any DB-cached copy first
 * and replacing it with the network result, which is then saved back to the DB. Both pages use one
 * layout whose loading box switches between a spinner and a retry button, and each retry rebinds
 * the same inflated page. A tap in either list goes through onCategoryClicked. That method stores
 * the selection, opens the category at once when a course id is cached, and still asks the network
 * for the course so the mapping can be saved. openCategory writes the ids into application statics
 * and starts MainActivity.
 */
package com.dormerio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dormerio.HaamimApplication;
import com.dormerio.MainActivity;
import com.dormerio.R;
import com.dormerio.UserActivity;
import com.dormerio.callback.CategoryItemClickListener;
import com.dormerio.structure.Category;
import com.dormerio.structure.CategoryCourseMap;
import com.dormerio.structure.MyCategory;
import com.dormerio.util.BundleData;
import com.dormerio.util.DBManager;
import com.dormerio.util.NetworkManager;
import com.dormerio.util.SyncHelper;
import com.dormerio.util.Util;

import java.util.List;

public class CategoryPagerAdapter extends PagerAdapter{

	/**
	 * Used to inflate views, show toasts and start activities; openCategory and the login button
	 * also cast it to Activity, so it has to be one.
	 */
	Context context;

	public CategoryPagerAdapter(Context argContext){
		context = argContext;
	}

	@Override
	public CharSequence getPageTitle(int position) {

		String title;

		// Position 0 gets the all-categories title, and any other position gets the my-categories
		// title; getCount gives only one other page, position 1.
		switch (position){

		case 0:
			title = "تمام دوره\u200c\u200cها";
			break;

		default:
			title = "دوره\u200c\u200cهای من";
			break;

		}

		return title;

	}

	@Override
	public Object instantiateItem(ViewGroup container, int pos) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh page is inflated on each call, and the page view itself is the key object that
		// isViewFromObject compares against.
		View boxView = inflater.inflate(R.layout.categories_all, null);

		if (pos == 0)
			handleAllCategories(boxView);

		else
			handleMyCategories(boxView);

		container.addView(boxView);

		return boxView;
	}

	/**
	 * Each attempt first resets the loading box to spinner-only, so a retry starts from the same
	 * state as the first load.
	 */
	private void handleAllCategories(final View boxView){

		final RecyclerView recyclerView = (RecyclerView)boxView.findViewById(R.id.recycler);
		final View loadingBox = boxView.findViewById(R.id.loadingBox);
		final View loadingProgressBar = loadingBox.findViewById(R.id.loadingProgressBar);
		final View loadingButton = loadingBox.findViewById(R.id.loadingButton);

		loadingProgressBar.setVisibility(View.VISIBLE);
		loadingButton.setVisibility(View.GONE);

		// The two-column manager is attached only on success, right after the adapter.
		final GridLayoutManager layoutManager = new GridLayoutManager(context, 2);

		// With no network the spinner gives way to the retry button.
		if (Util.checkNetwork(context)){

			NetworkManager.getAllCategories(context,
					new NetworkManager.OnAllCategoryCallback() {

				@Override
				public void onSuccess(List<Category> list) {

					// Hiding the whole box removes the spinner and the button together.
					loadingBox.setVisibility(View.GONE);

					CategoryAllItemAdapter adapter = new CategoryAllItemAdapter(context, list,
							new CategoryItemClickListener() {

						@Override
						public void onClick(int categoryId, String title) {
							onCategoryClicked(categoryId, title);
						}
					});

					recyclerView.setAdapter(adapter);
					recyclerView.setLayoutManager(layoutManager);

				}

				@Override
				public void onError() {

					loadingProgressBar.setVisibility(View.GONE);

					Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();

					loadingButton.setVisibility(View.VISIBLE);
					loadingButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Retries reuse the same boxView, so no new page is inflated or added.
							handleAllCategories(boxView);
						}
					});
				}
			});
		} else {
			loadingProgressBar.setVisibility(View.GONE);
			loadingButton.setVisibility(View.VISIBLE);
			loadingButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handleAllCategories(boxView);
				}
			});
		}
	}

	private void handleMyCategories(final View argView){

		final RecyclerView recyclerView =
				(RecyclerView)argView.findViewById(R.id.recycler);

		final View loadingBox = argView.findViewById(R.id.loadingBox);

		final View loadingProgressBar = loadingBox.findViewById(R.id.loadingProgressBar);
		final TextView loadingButton = (TextView)loadingBox.findViewById(R.id.loadingButton);

		loadingProgressBar.setVisibility(View.VISIBLE);
		loadingButton.setVisibility(View.GONE);

		final GridLayoutManager mLayoutManager = new GridLayoutManager(context, 1);

		// The network request below still runs after a cached list is shown. If the cache has
		// hidden the loading box, a later error makes the button visible inside that hidden box,
		// so the button stays out of sight and the cached list remains.
		List<MyCategory> cachedList = DBManager.getMyCategories();

		// Any cached item is shown at once.
		if (cachedList.size() > 0){

			loadingBox.setVisibility(View.GONE);

			CategoryMyItemAdapter adapter = new CategoryMyItemAdapter(context, cachedList,
					new CategoryItemClickListener() {

				@Override
				public void onClick(int categoryId, String title) {
					onCategoryClicked(categoryId, title);
				}
			});

			recyclerView.setAdapter(adapter);
			recyclerView.setLayoutManager(mLayoutManager);

		}

		if (Util.checkNetwork(context)){

			NetworkManager.getMyCategories(context,
					new NetworkManager.OnMyCategoryCallback(){

				public void onSuccess(List<MyCategory> list) {

					// Saved before display so the next visit to this page can draw from cache.
					DBManager.saveMyCategoreis(list);

					loadingBox.setVisibility(View.GONE);

					CategoryMyItemAdapter adapter = new CategoryMyItemAdapter(context, list,
							new CategoryItemClickListener() {

						@Override
						public void onClick(int categoryId, String title) {
							onCategoryClicked(categoryId, title);
						}
					});

					recyclerView.setAdapter(adapter);
					recyclerView.setLayoutManager(mLayoutManager);

				}

				@Override
				public void onError(String mode) {

					loadingProgressBar.setVisibility(View.GONE);
					loadingButton.setVisibility(View.VISIBLE);

					// A missing session sends the user to UserActivity in category-fetch mode and
					// finishes this Activity. A general error offers a retry of this page. Any
					// other mode leaves the button shown with its layout text and no new listener.
					if (mode.equals(NetworkManager.NO_SESSION_ID)){

						loadingButton.setVisibility(View.VISIBLE);
						loadingButton.setText("ورود به حساب کاربری");
						loadingButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, UserActivity.class);
								intent.putExtra("mode", BundleData.FORCE_FOR_CATEGORY_FETCH);
								context.startActivity(intent);
								((Activity)context).finish();
							}
						});

					}

					else if (mode.equals(NetworkManager.GENERAL)){

						loadingButton.setVisibility(View.VISIBLE);
						loadingButton.setText("تلاش مجدد");
						loadingButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								handleMyCategories(argView);
							}
						});

					}
				}
			});
		} else {
			loadingProgressBar.setVisibility(View.GONE);
			loadingButton.setVisibility(View.VISIBLE);
			loadingButton.setText("تلاش مجدد");
			loadingButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handleMyCategories(argView);
				}
			});
		}
	}

	private void setPage(){

	}

	/**
	 * Example: when course 7 is cached, the category opens with 7 at once; a later network success
	 * with 9 only saves the 9 mapping without reopening, and a network error shows no toast. With
	 * no cache (-1), the category opens with the fetched id on success, or a toast appears on
	 * error.
	 */
	private void onCategoryClicked(final int categoryId, final String categoryName){

		int cachedCourseId = DBManager.getCourseIdOf(categoryId);
		
		DBManager.UniversalHelper.setSelectedCategory(context, categoryId);
		DBManager.UniversalHelper.setCategoryTitle(context, categoryName);

		// An anonymous callback can capture only final locals, so the opened-from-cache flag lives
		// in a mutable object.
		final ValueContainer container = new ValueContainer();

		if (cachedCourseId != -1){
			openCategory(categoryId, cachedCourseId);
			container.value = true;
		}
		
		NetworkManager.getCourseOfCategory(context, categoryId, new NetworkManager.OnCourseOfCategoryCallback() {

			@Override
			public void onSuccess(int courseId) {

				if (!container.value)
					openCategory(categoryId, courseId);

				CategoryCourseMap item = new CategoryCourseMap(categoryId, courseId);
				DBManager.saveCategoryCourseMap(item);
			}

			@Override
			public void onError() {
				if (!container.value)
					Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Stores the ids in application statics and the course id in DBManager before starting
	 * MainActivity, and clears SyncHelper.sync. CLEAR_TOP closes any activities above an existing
	 * MainActivity.
	 */
	private void openCategory(int categoryId, int courseId){

		HaamimApplication.categoryId = categoryId;
		HaamimApplication.courseId = courseId;
		DBManager.UniversalHelper.setCourseId(context, courseId);

		SyncHelper.sync = false;

		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(android.R.anim.fade_in, R.anim.zoom_out_exit);
		
	}

	@Override
	public int getCount() {
		// Matches the two cases getPageTitle and instantiateItem handle.
		return 2;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's view is also the key object returned by instantiateItem.
		return view == object;
	}
	
	// Mutable flag shared with the course callback: true once the category was opened from cache
	class ValueContainer{
		boolean value;
	}

}
