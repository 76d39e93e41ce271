/*
 * Builds the about screen: it sets up the toolbar with the drawer, then walks the direct children
 * of two containers. Each text child gets the primary typeface and each image child is tinted with
 * the dark indicator color. The image container is then handed to SocialNetworks.set.
 */
package com.dormerio;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormerio.util.SocialNetworks;
import com.dormerio.util.ToolBar;
import com.dormerio.util.Util;

public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        new ToolBar()
                .grab(this , findViewById(R.id.toolbar))
                .setDrawer((DrawerLayout) findViewById(R.id.drawer_layout))
                .setTitle("درباره ما")
                .setSecondary();

        LinearLayout contentBox = (LinearLayout) findViewById(R.id.contentBox);
        // Only direct children are visited, so text views nested inside child layouts keep their
        // own typeface.
        for(int i = 0 ; i < contentBox.getChildCount() ; i++) {
            View view = contentBox.getChildAt(i);
            if(view instanceof TextView) {
                ((TextView)view).setTypeface(Util.getPrimaryTypeFace(this));
            }
        }

        LinearLayout imagesBox = (LinearLayout) findViewById(R.id.imagesBox);
        for(int i = 0 ; i < imagesBox.getChildCount() ; i++) {
            View view = imagesBox.getChildAt(i);
            // SRC_IN replaces each icon's colored pixels with the indicator color and keeps their
            // transparency, so icons of any source color look alike.
            if(view instanceof ImageView) {
                ((ImageView)view).setColorFilter(getResources().getColor(R.color.indicator_dark), PorterDuff.Mode.SRC_IN);
            }
        }

        SocialNetworks.set(this , imagesBox);
    }
}
