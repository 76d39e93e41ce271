/*
 * Wires a screen's toolbar view and its navigation drawer: the back button, the title, the logo, a
 * messages button with an unread badge, and a drawer whose header and items depend on login state,
 * on the current activity and on HaamimApps.universal. grab must be called first because it stores
 * the context and toolbar view that every other method reads. setDrawer stores the drawer that the
 * item clicks use. The setters return the same instance so calls can be chained, and signing out
 * rebuilds the drawer by calling setDrawer again.
 */
package com.dormerio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormerio.AboutUsActivity;
import com.dormerio.CategoriesActivity;
import com.dormerio.ContactActivity;
import com.dormerio.MainActivity;
import com.dormerio.MessagesActvity;
import com.dormerio.ProfileActivity;
import com.dormerio.R;
import com.dormerio.SettingsActivity;
import com.dormerio.UserActivity;

public class ToolBar {
    /**
     * Click handlers cast this to Activity for back presses and transitions, so it must be an
     * Activity.
     */
    Context context;
    View mainView;
    DrawerLayout drawer;

    /**
     * Must run before any other method; the back button forwards to the activity's onBackPressed
     * after its tap animation.
     */
    public  ToolBar grab(final Context context, View view) {
        this.context = context;
        mainView = view;

        mainView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.animateView(view);
                ((Activity) context).onBackPressed();
            }
        });
        return this;
    }

    /**
     * Uses the context set by grab for the primary typeface, so calling it before grab fails.
     */
    public ToolBar setTitle(String title) {
        TextView textTitle = (TextView) mainView.findViewById(R.id.title);
        textTitle.setTypeface(Util.getPrimaryTypeFace(context));
        textTitle.setText(title);

        return this;
    }

    /**
     * Can be called again on the same drawer, as sign-out does. Listeners are replaced and the
     * item list is cleared before it is rebuilt, so rows are not duplicated.
     */
    public ToolBar setDrawer(final DrawerLayout drawer) {
        this.drawer = drawer;
        //Sets Profile listener
        drawer.findViewById(R.id.profileBox). setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile screen opens only when a session id is stored; for a guest the tap
                // does nothing.
                if (DBManager.getSessionId(context) != null) {
                    Intent goalIntent = new Intent(context, ProfileActivity.class);
                    context.startActivity(goalIntent);
                }
            }
        });
        ((ImageView) drawer.findViewById(R.id.profile)).setColorFilter(context.getResources().getColor(android.R.color.white));

        mainView.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.animateView(view);
                // The drawer is attached to the right edge, so both the check and the open or
                // close use Gravity.RIGHT.
                if(drawer.isDrawerOpen(Gravity.RIGHT))
                    drawer.closeDrawer(Gravity.RIGHT);
                else
                    drawer.openDrawer(Gravity.RIGHT);
            }
        });
        drawer.findViewById(R.id.navigationLogo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.animateView(v);
                Util.openHaamimWeb(context);
            }
        });

        TextView user = (TextView)drawer.findViewById(R.id.user);
        TextView login_signup = (TextView)drawer.findViewById(R.id.login_signup);
        user.setTypeface(Util.getPrimaryTypeFace(context));
        login_signup.setTypeface(Util.getPrimaryTypeFace(context));

        // A stored session id means a logged-in user: the header shows the user details and the
        // button offers sign-out. Otherwise it shows a guest label and the button opens
        // UserActivity.
        if(DBManager.getSessionId(context) != null) {
            String userName = DBManager.getUserDetails(context);
            user.setText(userName);
            login_signup.setText("خروج از کاربری");
            login_signup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSignoutDialoge();
                }
            });
        }
        else {
            user.setText("مهمان");
            login_signup.setText("ورود/عضویت");
            login_signup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.animateView(v);
                    Intent userActivity = new Intent(context, UserActivity.class);
                    context.startActivity(userActivity);
                }
            });


        }
        LinearLayout list = (LinearLayout) drawer.findViewById(R.id.drawer_list);

        list.removeAllViews();
        // Tries the ten indexes 0 through 9. getDrawerItem returns null for rows hidden in this
        // context, so those are skipped, and index 9 falls to the default exit row.
        for(int i = 0 ; i < 10 ; i++) {
            View drawerItem = getDrawerItem(i);
            if(drawerItem != null)
                list.addView(drawerItem);
        }
        SocialNetworks.set(context, drawer);
        return this;
    }

    /**
     * Replaces the back button with the logo. For "namazbehtarkhatam" outside CategoriesActivity
     * the logo image changes, and tapping it returns to CategoriesActivity, clearing activities
     * above it. In every other case the tap opens the web page.
     */
    public  ToolBar setLogo() {
        mainView.findViewById(R.id.back).setVisibility(View.GONE);

        mainView.findViewById(R.id.logo).setVisibility(View.VISIBLE);
        if ("namazbehtarkhatam".equals(HaamimApps.universal))
            if (!(context instanceof CategoriesActivity))
                ((ImageView) mainView.findViewById(R.id.logo)).setImageResource(R.drawable.ic_menu_bala);

        mainView.findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.animateView(view);
                if ("namazbehtarkhatam".equals(HaamimApps.universal)) {
                    if (context instanceof CategoriesActivity) {
                        Util.openHaamimWeb(context);
                    } else {
                        Intent i = new Intent(context, CategoriesActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);
                        ((Activity) context).overridePendingTransition(R.anim.zoom_in_enter, android.R.anim.fade_out);
                    }
                } else {
                    Util.openHaamimWeb(context);
                }
            }
        });

        return this;
    }

    /**
     * Shows the messages button and its divider line; a tap hides the badge at once, before
     * MessagesActvity opens.
     */
    public void setSecondary() {
        mainView.findViewById(R.id.secondaryImageBox).setVisibility(View.VISIBLE);
        mainView.findViewById(R.id.line).setVisibility(View.VISIBLE);
        mainView.findViewById(R.id.secondaryImageBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.animateView(view);
                mainView.findViewById(R.id.notifIndicator).setVisibility(View.GONE);
                Intent i = new Intent(context , MessagesActvity.class);
                context.startActivity(i);
            }
        });


        // The news flag is set before getNews runs, so later calls skip the request even if it
        // throws; any exception is swallowed so that the badge setup below still runs.
        try {
            if (!DBManager.isNewsGot(context)){
                DBManager.newsGot(context , true);
                DBManager.getNews(context);
            }
        } catch (Exception e){}


        TextView notifIndicator = (TextView) mainView.findViewById(R.id.notifIndicator);
        notifIndicator.setTypeface(Util.getPrimaryTypeFace(context));
        // The badge shows the count as text, so 3 shows "3", and a count of zero or less hides it.
        int notifCount = DBManager.BadgeManager.allNotificationsCount(context);
        if(notifCount > 0 ) {
            notifIndicator.setVisibility(View.VISIBLE);
            notifIndicator.setText(notifCount+"");
        }
        else
            notifIndicator.setVisibility(View.GONE);
    }

    /**
     * Builds one drawer row for an index and returns null when the row would lack an icon, text or
     * listener, which is how hidden rows are expressed. Index 1 is filled only for
     * "namazbehtarkhatam", index 2 is hidden inside CategoriesActivity, and index 6 is always
     * empty.
     */
    private View getDrawerItem(int index){

        // Inflated without a parent; setDrawer adds the returned row to the list.
        View drawerItem = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.navigation_drawer_item, null);
        final TextView text = (TextView)drawerItem.findViewById(R.id.text);
        ImageView icon = (ImageView)drawerItem.findViewById(R.id.icon);
        text.setTypeface(Util.getPrimaryTypeFace(context));

        String textStr=null;
        int iconResource=-1;
        OnClickListener onClickListener=null;

        switch (index){
            case 0:
                textStr="خانه";
                iconResource=R.drawable.home;
                onClickListener=new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Util.animateView(view);
                        // Home means CategoriesActivity for "namazbehtarkhatam" and MainActivity
                        // otherwise; if the user is already there, the drawer just closes instead
                        // of starting a new copy.
                        if("namazbehtarkhatam".equals(HaamimApps.universal)){
                            if(context instanceof CategoriesActivity) {
                                drawer.closeDrawer(Gravity.RIGHT);
                            }else{
                                Intent i = new Intent(context , CategoriesActivity.class);
                                context.startActivity(i);
                            }
                        }else {
                            if (context instanceof MainActivity) {
                                drawer.closeDrawer(Gravity.RIGHT);
                            } else {
                                Intent i = new Intent(context, MainActivity.class);
                                context.startActivity(i);
                            }
                        }
                    }
                };
                break;
            case 1:

                // For any other value of universal this case leaves every field unset, so the row
                // is dropped.
                if("namazbehtarkhatam".equals(HaamimApps.universal)){
                    textStr="لیست دوره ها";
                    iconResource=R.drawable.ic_menu_bala;
                    onClickListener=new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping while already in CategoriesActivity does nothing, and the
                            // drawer stays open.
                            if(!(context instanceof CategoriesActivity)){
                                Intent i = new Intent(context , CategoriesActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(i);
                                ((Activity) context).overridePendingTransition(R.anim.zoom_in_enter, android.R.anim.fade_out);
                            }
                        }
                    };
                }

                break;
            case 2:
                // Inside CategoriesActivity the messages row is left out before any field is set.
                if(context instanceof CategoriesActivity){
                    return null;
                }
                textStr="پیام‌ها و سوابق آموزشی";
                iconResource=R.drawable.message1;
                onClickListener=new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Util.animateView(view);
                        Intent i = new Intent(context , MessagesActvity.class);
                        context.startActivity(i);
                    }
                };
                break;
            case 3:
                textStr="اشتراک گذاری";
                iconResource=R.drawable.share;
                onClickListener=new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Util.animateView(view);
                        Util.log(context,"user clicks share app" , null);
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");

                        // The shared text joins the fixed message, the app name resource in
                        // quotes, and then, after a newline, the address from Util.getAppWebPage.
                        String shareBody = "سلام من از برنامه '";
                        shareBody +=  context.getResources().getString(R.string.app_name);
                        shareBody += "'";
                        shareBody += "استفاده کردم و برایم خیلی جالب و آموزنده بود. به شما هم توصیه می‌کنم این برنامه را از لینک زیر دریافت و استفاده کنید:";

                        shareBody += "\n";
                        shareBody += Util.getAppWebPage();

                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                        context.startActivity(intent);
                    }
                };
                break;
            case 4:
                textStr="تنظیمات";
                iconResource=R.drawable.setting;
                onClickListener=new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(context , SettingsActivity.class);
                        context.startActivity(i);
                    }
                };
                break;
            case 5:
                textStr="سایر محصولات";
                iconResource= R.drawable.other;
                onClickListener=new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Util.animateView(view);
                        Util.openWebAddress(context , "https://vendor.example/page/applications");
                    }
                };
                break;
            case 6:
                break;
            case 7:
                textStr="درباره ما";
                iconResource=R.drawable.about;
                onClickListener=new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Util.animateView(view);
                        Intent goalIntent = new Intent(context, AboutUsActivity.class);
                        context.startActivity(goalIntent);
                    }
                };
                break;
            case 8:
                textStr="ارتباط با ما";
                iconResource=R.drawable.contanct;
                onClickListener= new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Util.animateView(view);
                        Intent i = new Intent(context, ContactActivity.class);
                        context.startActivity(i);
                    }
                };
                break;
            // Any index outside 0 to 8 gives the exit row; setDrawer only ever passes 9 here.
            default:
                textStr = "خروج از برنامه";
                iconResource = R.drawable.exit;
                onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Util.animateView(view);
                        showExitDialoge();
                    }
                };
                break;
        }
        // iconResource keeps its -1 start value when a case sets nothing, so the -1 check catches
        // empty cases such as 6.
        if(iconResource==-1 || textStr==null || onClickListener==null) {
            return null;
        }

        icon.setImageResource(iconResource);
        text.setText(textStr);
        drawerItem.setOnClickListener(onClickListener);
        // Every row's icon is tinted with the same colour resource, whatever drawable it uses.
        icon.setColorFilter(context.getResources().getColor(R.color.about_us_socials_icon));
        return drawerItem;
    }

    /**
     * Confirming deletes all user-based data and then rebuilds the drawer, so the header switches
     * to the guest state without reopening the screen.
     */
    private void showSignoutDialoge() {
        new AlertDialog.Builder(context)
                .setMessage("آزمون‌ها و فایل‌های ضبط ‌شده شما پاک خواهند شد")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        DBManager.deleteAllUserBasedData(context);
                        setDrawer(drawer);
                        Util.log(context,"user signed out" , null);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }
    /**
     * Confirming starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and an "exit" extra set to true,
     * so activities above an existing MainActivity are finished; cancelling does nothing.
     */
    private void showExitDialoge(){
        new AlertDialog.Builder(context)
                .setMessage("می‌خواهید از برنامه خارج شوید؟")
                .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent i = new Intent(context , MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("exit" , true);
                        context.startActivity(i);
                    }
                })

                .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }
}
