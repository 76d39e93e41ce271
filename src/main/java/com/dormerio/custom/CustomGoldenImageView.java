/*
 * Variant of CustomImageView whose constructors both set the inherited ratio to 1.6.
 */
package com.dormerio.custom;

import android.content.Context;
import android.util.AttributeSet;

public class CustomGoldenImageView extends CustomImageView {
    public CustomGoldenImageView(Context context) {
        super(context);
        ratio=1.6;
    }

    public CustomGoldenImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ratio=1.6;
    }
}
