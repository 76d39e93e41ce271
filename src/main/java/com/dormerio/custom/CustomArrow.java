/*
 * Draws an S-shaped curved arrow down the horizontal centre of the view, scaled to the canvas
 * height. onDraw splits the height into three bands in the proportions 1.0, 1.3 and 1.0 out of
 * 3.3. It traces a quarter, a half and a quarter circle through those bands into one Path. It then
 * draws two short strokes at the path's end point to form the arrowhead.
 */
package com.dormerio.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.dormerio.R;

public class CustomArrow extends View {
    /**
     * Band boundaries in pixels; onDraw overwrites all four before use, so these starting values
     * are never drawn.
     */
    int one=50;
    int two=250;
    int three=550;
    int four=700;

    public CustomArrow(Context context) {
        super(context);
    }

    public CustomArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int centerX=canvas.getWidth()/2;
        int height=canvas.getHeight();
        one=0;
        double all=3.3;
        // With height 330 this gives two=100, three=230 and four=330, so the bands fill the whole
        // height, and the radii below are 50, 65 and 50.
        two=one +(int)(1.0*height/all);
        three=two+(int)(1.3*height/all);
        four=three+(int)(1.0*height/all);
        Paint paint=new Paint();
        paint.setColor(getResources().getColor(R.color.arrow_color));
        paint.setStrokeWidth(getResources().getDimensionPixelOffset(R.dimen.arrow_width));
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        int oneR=(two-one)/2,twoR=(three-two)/2,threeR=(four-three)/2;
        int centerV=one+oneR;
        int r=oneR;
        Point lastPoint=new Point(0,0);
        paint.setStyle(Paint.Style.STROKE);
        Path path=new Path();
        // With y growing downward, angles 0 to 89 start at the right side of the top circle and
        // sweep down to its bottom at centerX.
        for(int i=0;i<90;i++){
            lastPoint=new Point((int)(centerX+r*Math.cos(Math.toRadians(i))),(int)(centerV+r*Math.sin(Math.toRadians(i))));
            if(i==0){
                path.moveTo(lastPoint.x, lastPoint.y);
            }else{
                path.lineTo(lastPoint.x, lastPoint.y);
            }


        }
        centerV=two+twoR;
        r=twoR;
        // From -90 down to -269, the point runs from the top of the middle circle round its left
        // side to near its bottom, bulging left of centerX.
        for(int i=-90;i>-270;i--){
            lastPoint=new Point((int)(centerX+r*Math.cos(Math.toRadians(i))),(int)(centerV+r*Math.sin(Math.toRadians(i))));
            path.lineTo(lastPoint.x, lastPoint.y);


        }


        centerV=three+threeR;
        r=threeR;
        // From -90 up to -1, the last quarter runs from the top of the bottom circle out to its
        // right side; lastPoint ends at -1 degrees, which is the arrow tip.
        for(int i=-90;i<0;i++){
            lastPoint=new Point((int)(centerX+r*Math.cos(Math.toRadians(i))),(int)(centerV+r*Math.sin(Math.toRadians(i))));
            path.lineTo(lastPoint.x, lastPoint.y);
        }
        canvas.drawPath(path, paint);
        int arrowLineSize=getResources().getDimensionPixelOffset(R.dimen.arrow_end);

        // The curve reaches the tip moving downward, so both strokes (at -75 and -120 degrees,
        // with negative sine) angle upward from it and open back along the curve.
        int lastPointX=lastPoint.x+(int)(arrowLineSize*Math.cos(Math.toRadians(-75)));
        int lastPointY=lastPoint.y+(int)(arrowLineSize*Math.sin(Math.toRadians(-75)));
        canvas.drawLine(lastPointX,lastPointY,lastPoint.x,lastPoint.y,paint);

        lastPointX=lastPoint.x+(int)(arrowLineSize*Math.cos(Math.toRadians(-120)));
        lastPointY=lastPoint.y+(int)(arrowLineSize*Math.sin(Math.toRadians(-120)));
        canvas.drawLine(lastPointX,lastPointY,lastPoint.x,lastPoint.y,paint);




    }


}
