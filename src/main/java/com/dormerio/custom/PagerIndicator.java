/*
 * Draws one dot per page, white for the current page and dark for the rest, spread so the outer
 * dots touch the view's edges; set() stores the values and redraws.
 */
package com.dormerio.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dormerio.R;

public class PagerIndicator extends View {

    int total;
    int current;

    public PagerIndicator(Context context) {
        super(context);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Also keeps the division by total - 1 below from hitting zero.
        if(total<2 || current<0)
            return;

        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int radius = h/2;
        // Center-to-center distance: width 200, height 20, four pages gives radius 10, space 60,
        // centers at 10, 70, 130, 190.
        int space = (w - radius*2) / (total-1);

        Paint squarepaint = new Paint();
        squarepaint.setColor(getResources().getColor(R.color.indicator_dark));
        Paint whitePaint = new Paint();
        whitePaint.setColor(getResources().getColor(android.R.color.white));

        for(int i=0; i<total; i++){
            int pos = radius + i * space;
            Paint paint = i == current? whitePaint : squarepaint;
            canvas.drawCircle(pos, radius, radius, paint);
        }
    }

    /**
     * Note the order: current first, then total.
     */
    public void set(int current, int total) {
        this.current = current;
        this.total = total;
        invalidate();
    }
}
