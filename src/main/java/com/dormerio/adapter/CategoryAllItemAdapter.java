/*
 * Shows a list of Category records as RecyclerView cells and passes a tapped cell's id and title
 * to a CategoryItemClickListener. The list, listener and context are fixed at construction. The
 * view holder looks up the cell's child views once, so each bind only fills them in.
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
import com.dormerio.structure.Category;
import com.dormerio.util.Util;

import java.util.List;

public class CategoryAllItemAdapter extends RecyclerView.Adapter<CategoryAllItemAdapter.CategoryViewHolder>{

	/**
	 * Kept as the reference the caller passed, so getItemCount and binding see that list as it is
	 * when they run.
	 */
	List<Category> list;
	CategoryItemClickListener callback;
	Context context;

	public CategoryAllItemAdapter(Context context, List<Category> arglist, CategoryItemClickListener callback){
		this.list = arglist;
		this.context = context;
		this.callback = callback;
	}

	@Override
	public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the cell's own root layout params from the layout file are
		// not applied and the layout manager supplies them.
		View v = inflater.inflate(R.layout.category_all_item, null);
		return new CategoryViewHolder(v);
	}

	@Override
	public void onBindViewHolder(CategoryViewHolder vh, int i) {

		// Declared final so the anonymous click listener can capture it. Each bind installs a new
		// listener, so a recycled cell always reports the category now bound to it.
		final Category category = list.get(i);
		vh.title.setText(category.title);
		vh.description.setText(category.desc);
		Util.setImage(vh.imageView, "https://images.example/app/category_image/" + category.image);

		vh.title.setTypeface(Util.getPrimaryTypeFace(context));
		vh.description.setTypeface(Util.getPrimaryTypeFace(context));

		vh.mainView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.animateView(v);
				callback.onClick(category.id, category.title);
			}
		});

	}

	public static class CategoryViewHolder extends RecyclerView.ViewHolder{

		ImageView imageView;
		TextView title, description;
		View mainView;

		public CategoryViewHolder(View v) {
			super(v);
			imageView = (ImageView)v.findViewById(R.id.image);
			title = (TextView)v.findViewById(R.id.title);
			description = (TextView)v.findViewById(R.id.description);
			mainView = v.findViewById(R.id.mainView);
		}

	}

	@Override
	public int getItemCount() {
		return list.size();
	}

}
