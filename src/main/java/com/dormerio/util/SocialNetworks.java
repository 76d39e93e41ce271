/*
 * Attaches click handlers to five social-network buttons in a given layout. Each handler animates
 * the tapped view through Util.animateView and then opens that network's fixed web address with
 * Util.openWebAddress.
 */
package com.dormerio.util;

import android.content.Context;
import android.view.View;

import com.dormerio.R;

public class SocialNetworks {
    /**
     * parentView must contain all five ids. findViewById returns null for a missing one, and the
     * setter then fails when it calls setOnClickListener.
     */
    public static void set(Context context , View parentView){
        setAparat(context,parentView.findViewById(R.id.aparat));
        setFacebook(context,parentView.findViewById(R.id.facebook));
        setTwitter(context,parentView.findViewById(R.id.twitter));
        setTelegram(context,parentView.findViewById(R.id.telegram));
        setInstagram(context,parentView.findViewById(R.id.instagram));
    }

    /**
     * The listener keeps context and uses it on every click, so it must still be usable when the
     * button is pressed; each setter can also be used alone on any view.
     */
    public static void setTwitter(final Context context, View twitter) {
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.animateView(view);
                Util.openWebAddress(context, "https://twitter.com/example_school");
            }
        });
    }

    public static void setFacebook(final Context context, View facebook) {
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.animateView(view);
                // The Facebook address is built from two literals joined into one string.
                Util.openWebAddress(context, "https://www.facebook.com/" +
                        "example_school/");
            }
        });
    }

    public static void setTelegram(final Context context, View telegram) {
        telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.animateView(view);
                Util.openWebAddress(context, "https://telegram.me/example_school");
            }
        });
    }


    public static void setInstagram(final Context context, View instagram) {
        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.animateView(view);
                Util.openWebAddress(context, "https://www.instagram.com/example_school/");
            }
        });
    }

    /**
     * The Aparat handler follows the same pattern, with its own address.
     */
    public static void setAparat(final Context context, View aparat) {
        aparat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.animateView(view);
                Util.openWebAddress(context, "http://www.aparat.com/example_school");
            }
        });
    }
}
