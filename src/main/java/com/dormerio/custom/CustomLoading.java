/*
 * Shows a ProgressDialog with a custom animated loading layout, which can later become a progress
 * bar or a closing message. showLoading must be called first, because it stores the dialog, the
 * inflated view and the context that the other methods use. Those methods cast that context to
 * Activity to post their work to the UI thread. hideLoading with a message shows the text, waits,
 * runs the given Runnable and then dismisses the dialog.
 */
package com.dormerio.custom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormerio.R;
import com.dormerio.util.Util;

public class CustomLoading {
    /**
     * Only the most recent dialog and its view are kept; each showLoading replaces both.
     */
    ProgressDialog dialog;
    View loadingView;
    Context context;
    /**
     * Same as the two-argument form with no title, so the title view is hidden.
     */
    public void showLoading(Context context){
        this.showLoading(context,null);

    }
    public void showLoading(Context context,String title){

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call closes any previous dialog before creating a new one.
        hideLoading();
        dialog=new ProgressDialog(context);
        dialog.show();
        loadingView=inflater.inflate(R.layout.loading_view,null);
        dialog.setContentView(loadingView);
        // The logo animation is loaded and started again on every show.
        Animation animation= AnimationUtils.loadAnimation(context,R.anim.loading_animation);
        loadingView.findViewById(R.id.logo).startAnimation(animation);
        loadingView.findViewById(R.id.logoBox).setVisibility(View.VISIBLE);
        ((TextView)loadingView.findViewById(R.id.text)).setTypeface(Util.getPrimaryTypeFace(context));
        TextView titleTextView=(TextView)loadingView.findViewById(R.id.title);
        if(title!=null){
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setTypeface(Util.getPrimaryTypeFace(context));
            titleTextView.setText(title);
        }else{
            titleTextView.setVisibility(View.GONE);
        }

        // Stored last; it stays null until the first showLoading, and the progress and message
        // methods depend on it.
        this.context=context;

    }

    public void hideLoading(){

        // Any failure to dismiss, including when no dialog has been shown yet, is caught and
        // ignored, so callers need no check before calling this.
        try {
            dialog.dismiss();

        }catch (Exception x){

        }
    }


    public void updateProgress(final int percent){
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bar becomes visible on the first update and its max is kept at 100, so
                // percent is applied directly.
                ProgressBar progressBar=(ProgressBar)loadingView.findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(percent);
                progressBar.setMax(100);
            }
        });
    }
    public void updateProgress(final long current, final long total){
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    ProgressBar progressBar=(ProgressBar)loadingView.findViewById(R.id.progress);
                    progressBar.setVisibility(View.VISIBLE);
                    // Both values are divided by 1000 before the int cast so that large long
                    // counts fit: current 2,500,000 of total 10,000,000 becomes 2500 of 10000. Any
                    // failure here is caught and ignored.
                    progressBar.setProgress((int)(1.0*current/1000));
                    progressBar.setMax((int)(1.0*total/1000));

                }catch (Exception x){

                }
            }
        });
    }
    public void hideLoading(final String message){

        // By default the message stays for 2000 ms, and nothing extra runs before dismissal.
        hideLoading(message, 2000, new Runnable() {
            @Override
            public void run() {

            }
        });
    }
    public void hideLoading(final String message,final int miliSeconds,final Runnable runAfterLoading){

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Swaps the animated logo and any progress bar for the message text.
                loadingView.findViewById(R.id.text).setVisibility(View.VISIBLE);
                ((TextView)loadingView.findViewById(R.id.text)).setText(message);
                loadingView.findViewById(R.id.logoBox).setVisibility(View.GONE);
                loadingView.findViewById(R.id.progress).setVisibility(View.GONE);

                // The Handler is created inside the runOnUiThread block, on the UI thread, so the
                // delayed work also runs there.
                Handler handler=new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The Runnable runs before the dialog is dismissed, while the message is
                        // still visible.
                        runAfterLoading.run();
                        hideLoading();
                    }
                },miliSeconds);
            }
        });


    }
}
