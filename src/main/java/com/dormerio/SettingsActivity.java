/*
 * Settings screen with a single switch bound to the caching preference kept by DBManager. The
 * switch starts from isCacheEnabled and each toggle writes through at once with setCacheEnabled.
 * SampleVoiceActivity and VideoActivity read that same flag to choose between streaming media and
 * downloading it into the cache before playing.
 */
package com.dormerio;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dormerio.util.DBManager;
import com.dormerio.util.ToolBar;
import com.dormerio.util.Util;

public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        TextView offlineTitle = (TextView) findViewById(R.id.offline_title);
        TextView offlineText = (TextView) findViewById(R.id.offline_text);

        offlineTitle.setTypeface(Util.getPrimaryTypeFace(this));
        offlineText.setTypeface(Util.getPrimaryTypeFace(this));

        new ToolBar().grab(this, findViewById(R.id.toolbar))
                .setDrawer((DrawerLayout) findViewById(R.id.drawer_layout))
                .setTitle("تنظیمات");

        Switch offlineSwitch = (Switch) findViewById(R.id.offlineSwitch);
        // The initial state is applied before the listener is attached, so opening the screen
        // never writes the preference back.
        offlineSwitch.setChecked(DBManager.isCacheEnabled(this));
        offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DBManager.setCacheEnabled(SettingsActivity.this, isChecked);
            }
        });
    }
}
