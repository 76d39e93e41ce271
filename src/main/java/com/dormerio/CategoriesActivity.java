/*
 * Shows the categories as swipeable pages. The toolbar gets the drawer, the logo and the app-name
 * title, a CategoryPagerAdapter backs the ViewPager, and a CustomTabView links tabs in the
 * container layout to that pager.
 */
package com.dormerio;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.dormerio.adapter.CategoryPagerAdapter;
import com.dormerio.custom.CustomTabView;
import com.dormerio.util.ToolBar;

public class CategoriesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        new ToolBar()
                .grab(this , findViewById(R.id.toolbar))
                .setDrawer(drawerLayout)
                .setLogo()
                .setTitle(getResources().getString(R.string.app_name))
                .setSecondary();

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        CategoryPagerAdapter adapter = new CategoryPagerAdapter(this);
        pager.setAdapter(adapter);

        // The pager already has its adapter when it is passed to set.
        CustomTabView tabView = new CustomTabView(this);
        tabView.set(pager , (LinearLayout) findViewById(R.id.container));
    }
}
