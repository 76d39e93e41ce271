/*
 * Shows the user's own categories as RecyclerView cells, each with a title, quiz count, image and
 * lesson progress bar. Lesson status for the given list is loaded once from DBManager in the
 * constructor. Binding matches each row to its status by category id. Taps go to a
 * CategoryItemClickListener with the category id and title.
 */
package com.dormerio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerio.R;
import com.dormerio.callback.CategoryItemClickListener;
import com.dormerio.custom.CustomCategoryProgressView;
import com.dormerio.structure.CategoryStatus;
import com.dormerio.structure.MyCategory;
import com.dormerio.util.DBManager;
import com.dormerio.util.Util;

import java.util.List;

public class CategoryMyItemAdapter extends RecyclerView.Adapter<CategoryMyItemAdapter.CategoryViewHolder>{

	List<MyCategory> list;
	/**
	 * Loaded once in the constructor and not refreshed on rebinds; rows are looked up here by id
	 * through getStatusOfCategory.
	 */
	List<CategoryStatus> statusList;
	CategoryItemClickListener callback;
	Context context;

	public CategoryMyItemAdapter(Context context, List<MyCategory> argList, CategoryItemClickListener callback){
		this.context = context;
		this.list = argList;
		this.callback = callback;
		statusList = DBManager.UniversalHelper.getCategoriesStatus(list);
	}

	@Override
	public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.category_my_item, null);
		return new CategoryViewHolder(v);
	}

	/**
	 * Linear scan that returns the first status whose id matches, or null when none does. It runs
	 * on every bind, so each bind costs time in proportion to the size of statusList.
	 */
	private CategoryStatus getStatusOfCategory(int categoryId){
		for (CategoryStatus categoryStatus: statusList)
			if (categoryStatus.id == categoryId)
				return categoryStatus;
		return null;
	}

	@Override
	public void onBindViewHolder(CategoryViewHolder vh, int pos) {
		final MyCategory myCategory = list.get(pos);

		vh.title.setText(myCategory.title);
		vh.voices.setText("صدای ارسالی : " + myCategory.sent_voice);
		// The voice count text is filled in, but the view is set GONE on every bind, so only the
		// quiz count shows.
		vh.voices.setVisibility(View.GONE);
		vh.quizes.setText("آزمون داده شده : " + myCategory.quizes);

		// Example: a status with totalLessons 10 and passedLessons 4 sets the bar to 4 of 10,
		// while a null status or totalLessons 0 hides the bar.
		CategoryStatus status = getStatusOfCategory(myCategory.id);

		// Progress is hidden when there is no status or zero lessons, which also keeps set() from
		// ever getting a zero total. Views are recycled, so a cell with a status is made VISIBLE
		// again.
		if (status == null || status.totalLessons < 1)
			vh.progressView.setVisibility(View.GONE);

		else {
			vh.progressView.setVisibility(View.VISIBLE);
			vh.progressView.set(status.totalLessons, status.passedLessons);
		}


		Util.setImage(vh.imageView, "https://images.example/app/category_image/" + myCategory.image);

		vh.title.setTypeface(Util.getPrimaryTypeFace(context));
		vh.quizes.setTypeface(Util.getPrimaryTypeFace(context));
		vh.voices.setTypeface(Util.getPrimaryTypeFace(context));

		// The listener captures this bind's myCategory and replaces the one left by the cell's
		// earlier item.
		vh.mainView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.animateView(v);
				callback.onClick(myCategory.id, myCategory.title);
			}
		});
	}

	public static class CategoryViewHolder extends RecyclerView.ViewHolder{

		ImageView imageView;
		TextView title, voices, quizes;
		View mainView;
		/**
		 * Gets total and passed lesson counts through set(); left GONE when no status applies.
		 */
		CustomCategoryProgressView progressView;

		public CategoryViewHolder(View v) {
			super(v);
			imageView = (ImageView)v.findViewById(R.id.image);
			title = (TextView)v.findViewById(R.id.title);
			voices = (TextView)v.findViewById(R.id.voices);
			quizes = (TextView)v.findViewById(R.id.quizes);
			mainView = v.findViewById(R.id.mainView);
			progressView = (CustomCategoryProgressView)v.findViewById(R.id.progress);
		}

	}

	@Override
	public int getItemCount() {
		return list.size();
	}

}
