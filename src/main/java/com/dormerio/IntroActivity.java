package com.dormerio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.dormerio.adapter.IntroPagerAdapter;
import com.dormerio.custom.PagerIndicator;

/**
 * First-run intro: IntroPagerAdapter's slides with a dot indicator. MainActivity has finished itself
 * before starting this, so leaving the intro (the enter button or back) starts MainActivity again;
 * the intro flag is already set there.
 */
public class IntroActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_the);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        final PagerIndicator indicator = (PagerIndicator) findViewById(R.id.indicator);
        // IntroPagerAdapter casts its context to Activity for the enter button, so it gets this activity.
        final IntroPagerAdapter adapter = new IntroPagerAdapter(this);
        pager.setAdapter(adapter);
        // The listener is added only after the adapter is set, so the first dot is set here by
        // hand.
        indicator.set(0, adapter.getCount());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.set(position, adapter.getCount());
            }
        });
    }

    /**
     * Both the enter button and back end here; a second call while finishing starts nothing.
     */
    @Override
    public void finish() {
        // The start comes before super.finish, so isFinishing is still false on the first call and
        // true on any later one.
        if (!isFinishing()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.finish();
    }
}
