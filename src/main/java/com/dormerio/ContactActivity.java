/*
 * Collects a contact message and posts it through NetworkManager.sendMessage. On submit, the field
 * texts are read and checked for emptiness in a fixed order, and a loading overlay stays up while
 * the request runs. The callback hides that same overlay, either with a success text that later
 * closes the activity or with the message passed to onError.
 */
package com.dormerio;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormerio.custom.CustomLoading;
import com.dormerio.util.NetworkManager;
import com.dormerio.util.SocialNetworks;
import com.dormerio.util.ToolBar;
import com.dormerio.util.Util;

public class ContactActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        SocialNetworks.set(this, findViewById(R.id.socialsBox));



        ((TextView)findViewById(R.id.addressTitle)).setTypeface(Util.getPrimaryTypeFace(this));
        ((TextView)findViewById(R.id.address)).setTypeface(Util.getPrimaryTypeFace(this));
        ((TextView)findViewById(R.id.addressPhone)).setTypeface(Util.getPrimaryTypeFace(this));
        ((TextView)findViewById(R.id.phoneNumbers)).setTypeface(Util.getPrimaryTypeFace(this));
        ((TextView)findViewById(R.id.addressPost)).setTypeface(Util.getPrimaryTypeFace(this));
        ((TextView)findViewById(R.id.socialsTitle)).setTypeface(Util.getPrimaryTypeFace(this));
        ((TextView)findViewById(R.id.messageTitle)).setTypeface(Util.getPrimaryTypeFace(this));

        final EditText name = (EditText) findViewById(R.id.name);
        final EditText lastName = (EditText) findViewById(R.id.lastName);
        final EditText phone = (EditText) findViewById(R.id.phone);
        final EditText mail = (EditText) findViewById(R.id.mail);
        final EditText message = (EditText) findViewById(R.id.message);
        final TextView submit = (TextView) findViewById(R.id.submit);

        name.setTypeface(Util.getPrimaryTypeFace(this));
        lastName.setTypeface(Util.getPrimaryTypeFace(this));
        phone.setTypeface(Util.getPrimaryTypeFace(this));
        mail.setTypeface(Util.getPrimaryTypeFace(this));
        message.setTypeface(Util.getPrimaryTypeFace(this));
        submit.setTypeface(Util.getPrimaryTypeFace(this));

        // One CustomLoading instance is shared by the click handler and both callbacks, so
        // hideLoading closes the overlay that showLoading opened.
        final CustomLoading loading = new CustomLoading();
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Values are read when the button is tapped, so edits made after a rejected
                // attempt are used on the next tap.
                String nameStr = name.getText().toString();
                String lastNameStr = lastName.getText().toString();
                String mailStr = mail.getText().toString();
                String phoneStr = phone.getText().toString();
                String messageStr = message.getText().toString();

                // Checks run in this order: name, last name, mail, message. The first empty field
                // shows a toast and returns, so only one hint appears per tap. Phone is never
                // checked and may be sent empty. A field holding only spaces passes, because the
                // comparison is exact.
                if(nameStr.equals("")) {
                    Toast.makeText(ContactActivity.this , "لطفا نام خود را وارد کنید" , Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                if(lastNameStr.equals("")) {
                    Toast.makeText(ContactActivity.this , "لطفا نام خانوادگی خود را وارد کنید" , Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                if(mailStr.equals("")) {
                    Toast.makeText(ContactActivity.this , "لطفا ایمیل خود را وارد کنید" , Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                if(messageStr.equals("")) {
                    Toast.makeText(ContactActivity.this , "لطفا پیام خود را وارد کنید" , Toast.LENGTH_SHORT)
                            .show();
                    return;
                }


                // Reached only after every check passes, so a rejected form never opens the
                // overlay.
                loading.showLoading(ContactActivity.this , "در حال ارسال پیام");

                NetworkManager.sendMessage(ContactActivity.this, new NetworkManager.OnMessageSent() {
                    @Override
                    public void onSuccess() {
                        // The success text stays for 2000 ms, then the Runnable finishes the
                        // activity.
                        loading.hideLoading("پیام شما با موفقیت ارسال شد" , 2000 , new Runnable() {
                            @Override
                            public void run() {
                                ContactActivity.this.finish();
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        // On error the activity stays open with the entered text intact, so the
                        // user can tap submit again.
                        loading.hideLoading(message)     ;
                    }
                } , nameStr , lastNameStr , phoneStr , mailStr , messageStr);
            }
        });

        new ToolBar()
                .grab(this , findViewById(R.id.toolbar))
                .setDrawer((DrawerLayout) findViewById(R.id.drawer_layout))
                .setTitle("ارتباط با ما")
                .setSecondary();
    }
}
