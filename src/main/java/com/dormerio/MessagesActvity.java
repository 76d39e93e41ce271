/*
 * Shows the messages and training-records screen: sets the layout and a toolbar with drawer and
 * title, then backs a ViewPager with MessagePagerAdapter and binds a CustomTabView strip to it
 * inside the container.
 */
package com.dormerio;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.widget.LinearLayout;

import com.dormerio.adapter.MessagePagerAdapter;
import com.dormerio.custom.CustomTabView;
import com.dormerio.util.ToolBar;

public class MessagesActvity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        new ToolBar().grab(this, findViewById(R.id.toolbar))
                .setDrawer((DrawerLayout) findViewById(R.id.drawer_layout))
                .setTitle("پیام‌ها و سوابق آموزشی");

        ViewPager pager = (ViewPager) findViewById(R.id.pager);

        MessagePagerAdapter adapter = new MessagePagerAdapter(this);
        pager.setAdapter(adapter);
        // Opens on the adapter page at index 3 rather than the first page.
        pager.setCurrentItem(3);

        CustomTabView tabView = new CustomTabView(this);
        tabView.set(pager, (LinearLayout) findViewById(R.id.container));



    }
}
