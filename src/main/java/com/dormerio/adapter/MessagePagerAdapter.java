/*
 * Supplies the pages of a tabbed message screen: private messages, public news, post-course quiz
 * results and level responses. Each page is either a list view or, when its data is null or empty,
 * a single notice view. instantiateItem builds a page on demand from DBManager data, adds it to
 * the container and returns the view itself as the page key; isViewFromObject matches that key by
 * identity and destroyItem removes it. getPageTitle and the two badge callbacks use the same
 * position order and read or reset per-tab counts held by DBManager.BadgeManager. getCount decides
 * whether the fourth tab exists.
 */
package com.dormerio.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dormerio.R;
import com.dormerio.custom.TabBadgeCallback;
import com.dormerio.structure.FinishedQuiz;
import com.dormerio.structure.LevelResponse;
import com.dormerio.structure.News;
import com.dormerio.structure.PrivateMessage;
import com.dormerio.util.DBManager;
import com.dormerio.util.HaamimApps;
import com.dormerio.util.Util;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as both the pager's adapter and the TabBadgeCallback, so the tab strip and the pages share
 * one numbering: 0 private, 1 public, 2 quiz, and anything else feedback.
 */
public class MessagePagerAdapter extends PagerAdapter implements
        TabBadgeCallback {

    /**
     * Used for inflation, typefaces, string resources and badge storage, so it must stay valid for
     * as long as pages are being built.
     */
    Context context;

    public MessagePagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every position above 2 falls to the default, so position 3 and beyond all get the
        // feedback title.
        CharSequence title = "";
        switch (position) {
            case 0:
                title = "پیام خصوصی";
                break;
            case 1:
                title = "پیام عمومی";
                break;
            case 2:
                title = "نتیجه آزمون";
                break;

            default:
                title = "بازخورد";
                break;
        }

        return title;
    }

    @Override
    public void onItemWithBadgeClicked(int position) {
        // Clicking a tab sets its stored count to zero, so getBadgeNumber returns 0 for that
        // position until something raises the count again.
        switch (position) {
            case 0:
                DBManager.BadgeManager.setPrivateCount(context, 0);
                break;
            case 1:
                DBManager.BadgeManager.setPublicCount(context, 0);
                break;
            case 2:
                DBManager.BadgeManager.setQuizCount(context, 0);
                break;

            default:
                DBManager.BadgeManager.setFeedbackCount(context, 0);

                break;
        }
    }

    @Override
    public int getBadgeNumber(int position) {
        // All four counts are read on every call, although only one is returned; the switch then
        // picks by position, and the default covers feedback.
        int privateCount = DBManager.BadgeManager.getPrivateCount(context);
        int publicCount = DBManager.BadgeManager.getPublicCount(context);
        int quizCount = DBManager.BadgeManager.getQuizCount(context);
        int feedbackCount = DBManager.BadgeManager.getFeedbackCount(context);
        switch (position) {
            case 0:
                return privateCount;
            case 1:
                return publicCount;
            case 2:
                return quizCount;

            default:
                return feedbackCount;
        }
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View newView;
        // Each branch inflates either page_feedback holding a ListView or empty_message with a
        // localized notice. Inflating with a null parent works here because the view is added to
        // the container at the end.
        if (position == 0) {
            List<PrivateMessage> privates = DBManager.getPrivateMessages();
            // The "all levels finished" message is made on each read, not stored; it is listed
            // after the stored ones.
            for (News news : DBManager.getPrivateMessages(context)) {
                PrivateMessage finished = new PrivateMessage();
                finished.title = news.getTitle();
                finished.message = news.getBody();
                finished.date = news.getDate();
                // Each pass copies the current list into a new LinkedList before adding to it.
                // This leaves the list DBManager returned unchanged and turns a null result into a
                // list. For example, 2 stored messages and 1 built message give a 3-item list with
                // the built one last.
                privates = privates == null ? new LinkedList<PrivateMessage>() : new LinkedList<>(privates);
                privates.add(finished);
            }
            // Null and empty both lead to the notice view; the loop above makes privates non-null
            // whenever it ran at least once.
            if (privates == null || privates.size() < 1) {
                newView = inflater.inflate(R.layout.empty_message,
                        null);
                TextView message = (TextView) newView.findViewById(R.id.message);
                message.setTypeface(Util.getPrimaryTypeFace(context));

                message.setText(context.getResources().getString(
                        R.string.no_private));
            } else {
                newView = inflater.inflate(R.layout.page_feedback, null);
                ListView list = (ListView) newView.findViewById(R.id.list);
                // The true flag puts the shared adapter in private mode, so it reads
                // PrivateMessage fields instead of News.
                PublicMessageAdapter adapter = new PublicMessageAdapter(
                        context, privates, true);
                list.setAdapter(adapter);
            }
        } else if (position == 1) {
            List<News> news = DBManager.getNews(context);
            if (news != null && news.size() > 0) {
                newView = inflater.inflate(R.layout.page_feedback, null);
                ListView list = (ListView) newView.findViewById(R.id.list);
                PublicMessageAdapter adapter = new PublicMessageAdapter(
                        context, news);
                list.setAdapter(adapter);
            } else {
                newView = inflater.inflate(R.layout.empty_message,
                        null);
                TextView message = (TextView) newView.findViewById(R.id.message);
                message.setTypeface(Util.getPrimaryTypeFace(context));

                message.setText(context.getResources().getString(
                        R.string.no_public));
            }

        } else if (position == 2) {
            List<FinishedQuiz> finished = DBManager.getAllPostCourseFinishedQuizes();

            if (finished == null || finished.size() <= 0) {
                newView = inflater.inflate(R.layout.empty_message,
                        null);
                TextView message = (TextView) newView.findViewById(R.id.message);
                message.setTypeface(Util.getPrimaryTypeFace(context));
                message.setText(context.getResources().getString(
                        R.string.no_quiz_result));
            } else {
                newView = inflater.inflate(R.layout.page_feedback, null);
                ListView list = (ListView) newView.findViewById(R.id.list);
                // The list is reversed in place, so a returned list [a, b, c] is shown as c, b, a.
                if (finished != null)
                    Collections.reverse(finished);
                // The true flag is passed to LevelResponseAdapter only for the quiz page; the
                // feedback page below uses the two-argument form.
                LevelResponseAdapter adapter = new LevelResponseAdapter(context,
                        finished, true);
                list.setAdapter(adapter);

            }
        } else {
            List<LevelResponse> responses = DBManager.getAllLevelResponses();

            if (responses == null || responses.size() <= 0) {
                newView = inflater.inflate(R.layout.empty_message,
                        null);
                TextView message = (TextView) newView.findViewById(R.id.message);
                message.setTypeface(Util.getPrimaryTypeFace(context));
                message.setText(context.getResources().getString(
                        R.string.no_level_response));
            } else {
                newView = inflater.inflate(R.layout.page_feedback, null);
                ListView list = (ListView) newView.findViewById(R.id.list);

                // The same in-place reversal as on the quiz page, so level responses show in the
                // reverse of the order they were returned.
                if (responses != null)
                    Collections.reverse(responses);
                LevelResponseAdapter adapter = new LevelResponseAdapter(context,
                        responses);
                list.setAdapter(adapter);

            }
        }

        // The pager expects instantiateItem to attach the page itself, and the returned view is
        // also the key object.
        container.addView(newView);

        return newView;
    }

    @Override
    public int getCount() {

        // Returns three pages when HaamimApps.universal equals this exact string and four
        // otherwise. With three pages, position 3 is never requested, so the feedback page, its
        // title and its badge go unused.
        return "namazbehtarkhatam".equals(HaamimApps.universal) ? 3 : 4;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object can be cast to View because instantiateItem returned the view itself as the
        // key.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
