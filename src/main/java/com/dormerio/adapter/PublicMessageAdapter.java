/*
 * Fills a list of message rows from one of two sources, chosen once in the constructor through
 * privateMode: News items for the public page or PrivateMessage items for the private page. Only
 * the list that matches the mode is set, and getCount, getItem and getView read from that list
 * alone. Each row shows a title, date, body and image. Tapping a row opens the item's web link or,
 * when there is no link, streams its video in VideoActivity.
 */
package com.dormerio.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerio.R;
import com.dormerio.VideoActivity;
import com.dormerio.structure.News;
import com.dormerio.structure.PrivateMessage;
import com.dormerio.util.BundleData;
import com.dormerio.util.Util;

import java.util.List;

public class PublicMessageAdapter extends BaseAdapter {
    /**
     * Set only by the news constructor and read only when privateMode is false.
     */
    List<News> newsList;

    /**
     * Set only by the second constructor and read only when privateMode is true.
     */
    List<PrivateMessage> list;
    Context context;
    boolean privateMode;

    public PublicMessageAdapter(Context context, List<News> newsList) {
        this.newsList = newsList;
        this.context = context;
        this.privateMode = false;
    }

    public PublicMessageAdapter(Context context, List<PrivateMessage> list,
                                boolean privateMode) {
        this.context = context;
        this.list = list;
        this.privateMode = privateMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so each row gets its own
        // click listener bound to its item.
        View newView = inflater.inflate(R.layout.item_public_message, null);
        TextView tvTitle = (TextView) newView.findViewById(R.id.title);
        TextView tvDate = (TextView) newView.findViewById(R.id.date);
        final TextView tvContent = (TextView) newView.findViewById(R.id.content);
        // Makes links inside the body text tappable on their own, separately from the click on the
        // whole row.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        ImageView ivImage = (ImageView) newView.findViewById(R.id.image);
        tvTitle.setTypeface(Util.getPrimaryTypeFace(context));
        tvDate.setTypeface(Util.getPrimaryTypeFace(context));
        tvContent.setTypeface(Util.getPrimaryTypeFace(context));
        if (!privateMode) {
            final News item = newsList.get(position);
            tvTitle.setText(item.getTitle());
            tvDate.setText(item.getDate());
            tvContent.setText(item.getBody());
            Util.setImage(ivImage, item.getImage());
            newView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The web link takes precedence over the video: when both are non-empty, only
                    // the link opens. An empty string counts as absent, so a row with neither does
                    // nothing when tapped.
                    String link = item.link;
                    String videoLink = item.video_link;
                    if (link != null && link.length() > 0) {
                        Util.openWebAddress(context, link);
                    } else if (videoLink != null && videoLink.length() > 0) {
                        Intent i = new Intent(context,
                                VideoActivity.class);
                        i.putExtra("url", videoLink);
                        // BundleData.STREAM tells VideoActivity how to treat the url extra.
                        i.putExtra("mode", BundleData.STREAM);
                        context.startActivity(i);
                    }
                }
            });
        } else {
            final PrivateMessage item = list.get(position);
            tvTitle.setText(item.title);
            tvDate.setText(item.date);
            tvContent.setText(item.message);
            Util.setImage(ivImage, item.image);
            newView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String link = item.link;
                    // Private messages store their video address in the video field rather than
                    // video_link, but the same rule applies: the link takes precedence over the
                    // video.
                    String videoLink = item.video;
                    if (link != null && link.length() > 0) {
                        Util.openWebAddress(context, link);
                    } else if (videoLink != null && videoLink.length() > 0) {
                        Intent i = new Intent(context,
                                VideoActivity.class);
                        i.putExtra("url", videoLink);
                        i.putExtra("mode", BundleData.STREAM);
                        context.startActivity(i);
                    }
                }
            });
        }

        return newView;
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so they change whenever the list contents shift.
        return position;
    }

    @Override
    public int getCount() {
        if (privateMode) {
            return list.size();
        }
        return newsList.size();
    }

    @Override
    public Object getItem(int position) {
        if (privateMode) {
            return list.get(position);
        }
        return newsList.get(position);
    }

}
