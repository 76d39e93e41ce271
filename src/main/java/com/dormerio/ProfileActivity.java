/*
 * Lets the user edit and submit profile fields: the submit button reads the five text fields and
 * passes them to updateProfie, which shows a loading overlay and calls
 * NetworkManager.updateProfile. Success shows a message for 2000 ms and then closes the screen; a
 * token_expired error signs in with the stored username and password and resubmits the same
 * values, while other errors are shown through the overlay.
 */
package com.dormerio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dormerio.custom.CustomLoading;
import com.dormerio.util.DBManager;
import com.dormerio.util.NetworkManager;
import com.dormerio.util.ToolBar;
import com.dormerio.util.Util;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and used inside the network callbacks, where this refers to
     * the anonymous class.
     */
    Context context;
    /**
     * One overlay instance shared by every submit attempt, including the resubmission after
     * signing in again.
     */
    CustomLoading loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        final EditText name = (EditText) findViewById(R.id.name);
        final EditText lastName = (EditText) findViewById(R.id.lastName);
        final EditText email = (EditText) findViewById(R.id.email);
        final EditText password = (EditText) findViewById(R.id.password);
        final EditText confirmPassword = (EditText) findViewById(R.id.confirmPassword);

        TextView submit = (TextView) findViewById(R.id.submit);


        name.setTypeface(Util.getPrimaryTypeFace(this));
        lastName.setTypeface(Util.getPrimaryTypeFace(this));
        email.setTypeface(Util.getPrimaryTypeFace(this));
        password.setTypeface(Util.getPrimaryTypeFace(this));
        confirmPassword.setTypeface(Util.getPrimaryTypeFace(this));
        submit.setTypeface(Util.getPrimaryTypeFace(this));

        context = this;
        loading = new CustomLoading();

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read at click time, so each tap submits what the fields hold then;
                // nothing is checked here, the password match included, before sending.
                updateProfie(name.getText().toString(), lastName.getText().toString(), email.getText().toString(), password.getText().toString(), confirmPassword.getText().toString());
            }
        });

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        new ToolBar().grab(this, findViewById(R.id.toolbar))
                .setLogo()
                .setDrawer(drawerLayout)
                .setTitle("پروفایل")
                .setSecondary();


    }

    /**
     * Also the retry point: each token_expired response signs in again and calls this with the
     * captured arguments, showing the loading overlay again each time.
     */
    private void updateProfie(final String name, final String lastName, final String email, final String password, final String confirmsPAssword) {
        loading.showLoading(context);
        NetworkManager.updateProfile(context, name, lastName, email, password, confirmsPAssword, new NetworkManager.OnProfileUpdate() {
            @Override
            public void onSuccess() {
                loading.hideLoading("پروفایل شما به روز شد", 2000, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }

            @Override
            public void onFailed(String error) {
                // Only the exact string token_expired triggers the sign-in; sign-in errors and all
                // other errors end the overlay through hideLoading with the error text.
                if (error.equals("token_expired")) {
                    final String username = DBManager.getUsername(context);
                    final String savedPassword = DBManager.getPassword(context);
                    NetworkManager.signIn(context, username, savedPassword, new NetworkManager.OnSignin() {
                        @Override
                        public void onSuccess(String response) {
                            // retry with the values the user entered
                            updateProfie(name, lastName, email, password, confirmsPAssword);
                        }

                        @Override
                        public void onError(String error) {
                            loading.hideLoading(error);
                        }
                    });
                } else {
                    loading.hideLoading(error);
                }
            }
        });
    }
}
