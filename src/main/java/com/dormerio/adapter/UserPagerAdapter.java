/*
 * Supplies a two-page pager: position 0 is a login form with a hidden password-recovery box, and
 * position 1 is a signup form. instantiateItem inflates the page, applies the shared typeface,
 * wires its click handlers and adds the page to the container. The inflated View itself serves as
 * the page key: isViewFromObject matches it by identity and destroyItem removes it. Form input is
 * handed out only through the OnSumbitPressed callback given to the constructor. Login and signup
 * submits reach that callback only when Util.checkNetwork returns true.
 */
package com.dormerio.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dormerio.R;
import com.dormerio.callback.OnSumbitPressed;
import com.dormerio.util.Util;

public class UserPagerAdapter extends PagerAdapter {
    /**
     * Context used for inflation, typefaces, network checks, toasts and the terms dialog.
     */
    Context context;
    /**
     * Receiver of every form submit; its methods are called directly from the click handlers
     * below.
     */
    OnSumbitPressed callback;
    public UserPagerAdapter(Context context,OnSumbitPressed callback) {
        this.context=context;
        this.callback=callback;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 falls through to the signup title; with getCount fixed at 2,
        // that is only position 1.
        String title="عضویت";
        switch (position){
            case 0:
                title="ورود";
                break;
        }
        return title;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout;
        if(position==0){
            // Inflated without a parent, so the XML root's layout params are not applied; the view
            // is attached to the container at the end of this method.
            layout = inflater.inflate(R.layout.page_login, null);

            final EditText usernameEditText= layout.findViewById(R.id.username);
            final EditText passwordEditText= layout.findViewById(R.id.password);
            final TextView submit=layout.findViewById(R.id.submit);
            final TextView forgotItem=layout.findViewById(R.id.forgotItem);
            final View forgotBox=layout.findViewById(R.id.forgotBox);
            final TextView submitForgot=layout.findViewById(R.id.submitForgot);
            final EditText forgotNumber=layout.findViewById(R.id.phoneNumberForgot);

            forgotItem.setTypeface(Util.getPrimaryTypeFace(context));
            submitForgot.setTypeface(Util.getPrimaryTypeFace(context));
            forgotNumber.setTypeface(Util.getPrimaryTypeFace(context));
            usernameEditText.setTypeface(Util.getPrimaryTypeFace(context));
            passwordEditText.setTypeface(Util.getPrimaryTypeFace(context));
            submit.setTypeface(Util.getPrimaryTypeFace(context));


            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The press is always animated, but the fields are read and passed on only
                    // when checkNetwork returns true; otherwise the tap does nothing more.
                    Util.animateView(view);
                    if(Util.checkNetwork(context)){
                        String username=usernameEditText.getText().toString();
                        String password=passwordEditText.getText().toString();
                        // Raw field text is passed with no trimming or empty checks, unlike the
                        // signup form.
                        callback.onLoginSubmitPressed(username,password);
                    }
                }
            });


            forgotItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only reveals the recovery box; nothing on this page hides it again.
                    forgotBox.setVisibility(View.VISIBLE);
                }
            });

            submitForgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the login submit, the number is passed without a network check or
                    // validation.
                    callback.onForgotPasswordPressed(forgotNumber.getText().toString());
                }
            });

        }else{
            layout = inflater.inflate(R.layout.page_signup, null);

            final EditText firstNameEditText= layout.findViewById(R.id.firstName);
            final EditText lastNameEditText= layout.findViewById(R.id.lastName);
            final EditText usernameEditText= layout.findViewById(R.id.username);
            final EditText passwordEditText= layout.findViewById(R.id.password);
            final TextView submit=layout.findViewById(R.id.submit);
            final RadioButton male=layout.findViewById(R.id.male);
            final RadioButton female=layout.findViewById(R.id.female);
            final CheckBox checkBox=layout.findViewById(R.id.checkBox);
            final TextView checkBoxText=layout.findViewById(R.id.checkBoxText);
            final TextView body=layout.findViewById(R.id.body);
            final TextView question=layout.findViewById(R.id.question);

            // The question label gets its typeface here, ahead of the other signup views.
            question.setTypeface(Util.getPrimaryTypeFace(context));


            // Each tap on the terms box builds a new dialog showing the dialoge_signup layout.
            layout.findViewById(R.id.textBox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AlertDialog dialog = new AlertDialog.Builder(context).create();
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View  dialogeView = inflater.inflate(R.layout.dialoge_signup, null);

                    TextView text=dialogeView.findViewById(R.id.dialogeTextView);
                    text.setTypeface(Util.getPrimaryTypeFace(context));

                    dialog.show();
                    // The custom view is set after show(), and it replaces the dialog's default
                    // content.
                    dialog.setContentView(dialogeView);

                    // A tap anywhere on the dialog's view closes it.
                    dialogeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
            });

            firstNameEditText.setTypeface(Util.getPrimaryTypeFace(context));
            lastNameEditText.setTypeface(Util.getPrimaryTypeFace(context));
            checkBoxText.setTypeface(Util.getPrimaryTypeFace(context));
            body.setTypeface(Util.getPrimaryTypeFace(context));
            male.setTypeface(Util.getPrimaryTypeFace(context));
            female.setTypeface(Util.getPrimaryTypeFace(context));
            usernameEditText.setTypeface(Util.getPrimaryTypeFace(context));
            passwordEditText.setTypeface(Util.getPrimaryTypeFace(context));
            submit.setTypeface(Util.getPrimaryTypeFace(context));


            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.animateView(view);
                    if(Util.checkNetwork(context)){
                        String firstName=firstNameEditText.getText().toString();
                        String lastName=lastNameEditText.getText().toString();
                        String username=usernameEditText.getText().toString();
                        String password=passwordEditText.getText().toString();
                        // Checks run in a fixed order, and only the first failing one shows its
                        // toast. The order is: empty first or last name, empty username or
                        // password, a password under 6 characters, an unticked terms box, then
                        // Util.isValidPhoneNumber on the username. For example, a 5-character
                        // password with the box unticked reports only the length rule.
                        if((firstName.equals("") || lastName.equals("")) ){
                            Toast.makeText(context,"نام و نام خانوادگی الزامی است",Toast.LENGTH_SHORT).show();
                        }else if(username.equals("") || password.equals("")){
                            Toast.makeText(context,"تلفن همراه و رمز عبور الزامی است",Toast.LENGTH_SHORT).show();
                        }else if (password == null || password.length() < 6) {
                            Toast.makeText(context,"کلمه عبور باید حداقل 6 کاراکتر باشد",Toast.LENGTH_SHORT).show();
                        }else if(!checkBox.isChecked()){
                            Toast.makeText(context,"قوانین و ضوابط را تایید نکرده‌اید",Toast.LENGTH_SHORT).show();
                        }else if(!Util.isValidPhoneNumber(username)){
                            Toast.makeText(context,"شماره تلفن نامعتبر است",Toast.LENGTH_SHORT).show();
                        }else{
                            // Gender is "male" only when the male button is checked; any other
                            // state, including neither button checked, sends "female".
                            callback.onSignupSubmitPressed(firstName,lastName,username,password,male.isChecked() ? "male" : "female");
                        }
                    }
                }
            });

            question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows a fixed informational toast; it does not touch the form.
                    Toast.makeText(context,"قرائت‌های ارسالی بانوان تنها توسط کارشناسان خانم ارزیابی می‌شود",Toast.LENGTH_SHORT).show();

                }
            });


        }


        // Attaching the view here and returning the same object lets isViewFromObject and
        // destroyItem find the page later.
        container.addView(layout);
        return layout;
    }

    @Override
    public int getCount() {
        // Fixed at two, matching the two branches of instantiateItem and getPageTitle.
        return 2;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key returned by instantiateItem is the View itself, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
