/*
 * Draws a horizontal progress bar with a centred text label built from current and total. set
 * stores both values and calls invalidate, so onDraw repaints with them. Until total is non-zero,
 * only the background colour is drawn.
 */
package com.dormerio.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dormerio.R;
import com.dormerio.util.Util;

public class CustomCategoryProgressView extends View {
    /**
     * Both start at 0, which keeps the view blank apart from its background until set is called
     * with a non-zero total.
     */
    int total=0;
    int current=0;
    public CustomCategoryProgressView(Context context) {
        super(context);

    }

    public CustomCategoryProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }



    public void set(int total,int current){
        this.total=total;
        this.current=current;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(getResources().getColor(R.color.colorPrimaryDark));
        int width=canvas.getWidth();
        int height=canvas.getHeight();
        if(total!=0){
            Paint paint=new Paint();
            paint.setColor(getResources().getColor(R.color.colorPrimaryVeryDark));
            // The fill width scales linearly: width 200, current 3 and total 4 give a 150-pixel
            // dark bar from the left edge.
            canvas.drawRect(0,0,(int)(1.0*width*current/total),height,paint);

            Paint textPaint=new Paint();
            textPaint.setColor(getResources().getColor(android.R.color.white));
            // Text height is half the view height.
            textPaint.setTextSize((int)(1.0*height*0.5));

            textPaint.setTypeface(Util.getPrimaryTypeFace(getContext()));
            String text="درس " + current + " از " + total;
            Rect bounds=new Rect();
            textPaint.getTextBounds(text,0,text.length(),bounds);
            // getTextBounds measures from the drawing origin and baseline, so subtracting the
            // bounds' exact centre from the view centre centres the text both ways.
            canvas.drawText(text,(width/2-bounds.exactCenterX()),height/2-bounds.exactCenterY(),textPaint);

        }

    }

}
