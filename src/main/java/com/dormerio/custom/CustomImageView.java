package com.dormerio.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width: height = width / ratio. The ratio is read when
 * measuring, so a subclass may set it after this constructor returns.
 */
public class CustomImageView extends ImageView {
    /**
     * Width divided by height; 1 gives a square.
     */
    double ratio = 1;

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The height spec is ignored and the width comes from super. Width 300 with ratio 1.5
        // gives height 200.
        setMeasuredDimension(width, (int) Math.round(width / ratio));
    }
}
