/*
 * Login and signup screen built from a two-page ViewPager, where the "mode" extra picks the
 * opening page and the destination after success. UserPagerAdapter reports form submissions
 * through the OnSumbitPressed callback. Each handler shows the shared CustomLoading, calls the
 * matching NetworkManager request, and on failure hides the loader with the returned message.
 * Successful sign-in and sign-up both go to onLogin, which routes on mode, while a password reset
 * only shows a message and keeps the user here.
 */
package com.dormerio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.dormerio.adapter.UserPagerAdapter;
import com.dormerio.callback.OnSumbitPressed;
import com.dormerio.custom.CustomLoading;
import com.dormerio.custom.CustomTabView;
import com.dormerio.util.BundleData;
import com.dormerio.util.NetworkManager;
import com.dormerio.util.ToolBar;
import com.dormerio.util.Util;

public class UserActivity extends AppCompatActivity {

    /**
     * One loader is shared by all three requests; each request shows it and its success or error
     * path hides it.
     */
    CustomLoading customLoading;
    /**
     * -1 when the extra is missing, which sends a successful login down the default branch in
     * onLogin.
     */
    int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customLoading = new CustomLoading();
        setContentView(R.layout.activity_user);
        mode = getIntent().getIntExtra("mode", -1);


        new ToolBar().grab(this, findViewById(R.id.toolbar))
                .setDrawer((DrawerLayout) findViewById(R.id.drawer_layout))
                .setTitle("عضویت / ورود").setSecondary();

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        UserPagerAdapter userPagerAdapter = new UserPagerAdapter(this, new OnSumbitPressed() {
            @Override
            public void onLoginSubmitPressed(String userName, String password) {
                customLoading.showLoading(UserActivity.this);
                NetworkManager.signIn(UserActivity.this, userName, password, new NetworkManager.OnSignin() {
                    @Override
                    public void onSuccess(String sess) {
                        // Navigation is triggered before the loader is hidden; the session string
                        // passed in is not used here.
                        onLogin();
                        customLoading.hideLoading();
                        Util.log(UserActivity.this, "user signed in", null);
                    }

                    @Override
                    public void onError(String msg) {
                        customLoading.hideLoading(msg);
                    }
                });
            }

            @Override
            public void onSignupSubmitPressed(String firstName, String lastName, String userName, String password, String gender) {
                customLoading.showLoading(UserActivity.this);
                NetworkManager.signUp(UserActivity.this, firstName, lastName, userName, password, gender, new NetworkManager.OnSignup() {
                    @Override
                    public void onSuccess(String sess) {
                        onSignup();
                        customLoading.hideLoading();
                    }

                    @Override
                    public void onError(String msg) {
                        customLoading.hideLoading(msg);
                    }
                });
            }

            @Override
            public void onForgotPasswordPressed(String userName) {
                customLoading.showLoading(UserActivity.this);
                NetworkManager.forgotPassword(UserActivity.this, userName, new NetworkManager.OnForgotPassword() {
                    @Override
                    public void onSuccess(String message) {
                        // A null success message is replaced with a fixed default text so the
                        // loader always has something to show.
                        if(message==null) message = "رمز عبور از طریق پیامک ارسال خواهد شد";
                        customLoading.hideLoading(message);

                    }

                    @Override
                    public void onError(String message) {
                        customLoading.hideLoading(message);
                    }
                });
            }
        });
        pager.setAdapter(userPagerAdapter);
        new CustomTabView(this).set(pager, (LinearLayout) findViewById(R.id.container));

        // FORCE_FOR_UPLOAD opens the second page (index 1); every other mode, including -1, opens
        // the first.
        pager.setCurrentItem(mode == BundleData.FORCE_FOR_UPLOAD ? 1 : 0);
    }

    private void onSignup() {onLogin();
    }

    /**
     * FORCE_FOR_EXAM hands RESULT_OK back to a caller that started this screen for a result,
     * FORCE_FOR_UPLOAD just returns to the caller, FORCE_FOR_CATEGORY_FETCH continues to
     * CategoriesActivity, and any other value goes to MainActivity.
     */
    private void onLogin() {
        if(mode==BundleData.FORCE_FOR_EXAM){
            setResult(Activity.RESULT_OK);
            finish();
        }
        else if(mode == BundleData.FORCE_FOR_UPLOAD) {
            finish();
        }
        else if(mode == BundleData.FORCE_FOR_CATEGORY_FETCH) {
            Intent intent = new Intent(this, CategoriesActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            Intent intent = new Intent(this, MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainActivity in the
            // task rather than stacking another one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
