/*
 * Supplies a fixed three-page intro carousel to a ViewPager. Each page is inflated on demand and
 * gets its image, background colour and caption from a switch on its position. The page view
 * itself serves as the pager's key object. Only the last page reveals an enter button, which
 * closes the hosting activity.
 */
package com.dormerio.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerio.R;
import com.dormerio.util.Util;

public class IntroPagerAdapter extends PagerAdapter {
    /**
     * Used for inflation, resources and typefaces; the enter button casts it to Activity, so it
     * must be one.
     */
    Context context;
    public IntroPagerAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getCount() {
        // The switch below fills only positions 0 to 2, so this count and the switch cases must
        // change together; the last-page check follows this value automatically.
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page view itself, so an identity comparison is
        // enough to match a view to its key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = ((LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.the_item,null);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        ImageView back = (ImageView) view.findViewById(R.id.background);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setTypeface(Util.getPrimaryTypeFace(context));
        // Every page is freshly inflated, so the enter button keeps its layout-defined visibility
        // everywhere except position getCount()-1, which is 2 here.
        if (position == getCount()-1){
            TextView enter = (TextView) view.findViewById(R.id.enterApp);
            enter.setTypeface(Util.getPrimaryTypeFace(context));
            enter.setVisibility(View.VISIBLE);
            enter.setOnClickListener(new View.OnClickListener() {
                // Finishing the activity is the only way out of the intro offered by this adapter.
                @Override
                public void onClick(View v) {
                    ((Activity)context).finish();
                }
            });
        }
        switch (position){
            case 0:
                image.setImageResource(R.drawable.intro_1);
                back.setBackgroundColor(context.getResources().getColor(R.color.intro_back_1));
                text.setText("محتواهای آموزشی جذاب و تعاملی را مشاهده کنید...");
                break;
            case 1:
                image.setImageResource(R.drawable.intro_2);
                back.setBackgroundColor(context.getResources().getColor(R.color.intro_back_2));
                text.setText("با ضبط و ارسال صدایتان، قرآن‌خوانی خود را محک بزنید و ارتقا دهید...");
                break;
            case 2:
                image.setImageResource(R.drawable.intro_3);
                back.setBackgroundColor(context.getResources().getColor(R.color.intro_back_3));
                text.setText("آزمون بدهید و مدرک بگیرید...");
                break;
        }
        // The pager expects instantiateItem to attach the view itself; destroyItem removes the
        // same view when the page leaves the pager's window.
        container.addView(view);
        return view;
    }
}
