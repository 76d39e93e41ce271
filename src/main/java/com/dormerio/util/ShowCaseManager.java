/*
 * Shows a queue of ShowcaseView overlays one after another. showThem shows the first Item through
 * showIt and, once that overlay has fully hidden, removes it from the list and recurses, so the
 * caller's list is emptied as the tour moves on. showIt styles the content text and a replacement
 * end button with the app typeface and colors, and reports the button press and the finished hide
 * through Callback.
 */
package com.dormerio.util;

import android.app.Activity;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.dormerio.R;

import java.util.List;

public class ShowCaseManager {

    /**
     * One step of the tour: the content text, the end button label and the view target to
     * highlight.
     */
    public static class Item {
        String text;
        String buttonText;
        Target target;

        public Item(String text, String buttonText, Target target) {
            this.text = text;
            this.buttonText = buttonText;
            this.target = target;
        }
    }

    public static interface Callback {
        void onHide();

        void onButtonClick();
    }

    /**
     * A null or empty list ends the chain without showing anything.
     */
    public static void showThem(Activity context, List<Item> list) {
        if (list != null && list.size() >= 1) {
            Item item = list.get(0);
            showIt(context, item.target, item.text, item.buttonText, new Callback() {
                @Override
                public void onHide() {
                    // Removing the shown item before recursing moves the next one to index 0.
                    if (list.size() > 0) {
                        list.remove(0);
                        showThem(context, list);
                    }
                }

                @Override
                public void onButtonClick() {

                }
            });
        }
    }

    /**
     * callback may be null, in which case the overlay still shows and hides but reports nothing.
     */
    public static void showIt(Activity context, Target target, String text, String buttonText, final Callback callback) {
        final TextPaint paint = new TextPaint();
        paint.setTypeface(Util.getPrimaryTypeFace(context));
        paint.setColor(context.getResources().getColor(R.color.gray));
        paint.setTextSize(context.getResources().getDimensionPixelOffset(R.dimen.show_case_text_size));
        final Button endButton = new Button(context);
        endButton.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
        endButton.setTextColor(context.getResources().getColor(R.color.gray));
        endButton.setTypeface(Util.getPrimaryTypeFace(context));
        final ShowcaseView showcae = new ShowcaseView.Builder(context)
                .withMaterialShowcase()
                .setStyle(R.style.custom_show_case)
                .setTarget(target)
                .setContentText(text)
                .setContentTextPaint(paint)
                .replaceEndButton(endButton)
                .hideOnTouchOutside()
                .build();
        // Tapping the overlay hides it; any exception thrown while hiding is ignored.
        showcae.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showcae.hide();
                } catch (Exception e) {
                }
            }
        });
        endButton.setText(buttonText);
        // onButtonClick runs before hide, so a listener sees the press before onHide follows.
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null)
                    callback.onButtonClick();
                showcae.hide();
            }
        });
        showcae.setOnShowcaseEventListener(new OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewHide(ShowcaseView showcaseView) {

            }

            @Override
            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                if (callback != null)
                    callback.onHide();
            }

            @Override
            public void onShowcaseViewShow(ShowcaseView showcaseView) {

            }

            @Override
            public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

            }
        });
        showcae.show();
    }
}
