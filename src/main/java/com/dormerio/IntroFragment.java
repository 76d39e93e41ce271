/*
 * Renders one page of an introduction slider. newInstance stores the page index in the arguments
 * bundle, and onCreate reads it back into position. onCreateView then inflates the page layout and
 * picks the image, background color and text for indexes 0 to 3; any other index keeps the
 * layout's defaults. A listener interface is declared for passing a Uri to the host, and onDetach
 * clears the listener.
 */
package com.dormerio;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerio.util.Util;

public class IntroFragment extends Fragment {

    /**
     * Key under which newInstance stores the index and under which onCreate reads it.
     */
    private static String POSITION = "position";

    /**
     * Stays 0 when no arguments were set, so a fragment built with the bare constructor shows the
     * first page.
     */
    int position;

    private OnFragmentInteractionListener mListener;

    /**
     * A public no-argument constructor is needed for the framework to recreate the fragment;
     * position then comes back from the saved arguments.
     */
    public IntroFragment() {
    }


    /**
     * Use this factory instead of the constructor so the index is kept in the arguments and
     * survives recreation.
     */
    public static IntroFragment newInstance(int position) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION , position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt(POSITION);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.the_item , container , false);

        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        ImageView background = (ImageView) view.findViewById(R.id.background);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setTypeface(Util.getPrimaryTypeFace(text.getContext()));

        // Pages 1 and 3 share the second background color.
        switch (position) {
            case 0 :
                imageView.setImageResource(R.drawable.intro_1);
                background.setBackgroundColor(getResources().getColor(R.color.intro_back_1));
                text.setText("محتواهای آموزشی جذاب و تعاملی را مشاهده کنید...");
                break;

            case 1 :
                imageView.setImageResource(R.drawable.intro_2);
                background.setBackgroundColor(getResources().getColor(R.color.intro_back_2));
                text.setText("با ضبط و ارسال صدایتان، قرآن‌خوانی خود را محک بزنید و ارتقا دهید...");
                break;

            case 2 :
                imageView.setImageResource(R.drawable.intro_3);
                background.setBackgroundColor(getResources().getColor(R.color.intro_back_3));
                text.setText("آزمون بدهید و مدرک بگیرید...");
                break;

            case 3 :
                imageView.setImageResource(R.drawable.intro_ostad);
                background.setBackgroundColor(getResources().getColor(R.color.intro_back_2));
                text.setText("تفسیر ترتیبی قرآن کریم\n" +
                        "استاد احمد نمونه");
                break;
        }

        return view;
    }

    /**
     * Does nothing while no listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
