/*
 * Static support page: a styled body text with tappable links and one button that opens a fixed
 * web address through Util.openWebAddress.
 */
package com.dormerio;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.dormerio.util.ToolBar;
import com.dormerio.util.Util;

public class SupportActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        ToolBar toolBar = new ToolBar();
        toolBar.grab(this, findViewById(R.id.toolbar))
                .setDrawer((DrawerLayout) findViewById(R.id.drawer_layout))
                .setTitle("حمایت");
        ((TextView)findViewById(R.id.body)).setTypeface(Util.getPrimaryTypeFace(this));
        ((TextView)findViewById(R.id.body)).setMovementMethod(LinkMovementMethod.getInstance());
        TextView button = (TextView) findViewById(R.id.button);
        button.setTypeface(Util.getPrimaryTypeFace(this));
        // The toolbar is wired with a drawer like the other screens, so this page is reachable
        // from the navigation menu.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.openWebAddress(SupportActivity.this, "https://idpay.ir/example-app");
            }
        });
    }
}
