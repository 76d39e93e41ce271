/*
 * Shows the result of a recorded reading submitted for a level. onCreate uses the "mode" extra to
 * choose a route: it finds the stored response by submission token or by level, then either draws
 * it at once or fetches it first with checkServer. checkServer saves the fetched result and passes
 * it to setPageBasedOnResponse, which draws the status, the issue rows, the operator message and
 * two action buttons. Until a fetch succeeds, a loading box covers the page, and its retry button
 * calls checkServer again with the same token and recording. One MediaPlayer, shared by
 * setupPlayer, startPlaying and stopPlaying, plays the stored recording while a Handler loop keeps
 * the seek bar in step.
 */
package com.dormerio;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dormerio.response.LevelResponseModel;
import com.dormerio.structure.Issue;
import com.dormerio.structure.Level;
import com.dormerio.structure.LevelResponse;
import com.dormerio.structure.Recorded;
import com.dormerio.util.BundleData;
import com.dormerio.util.DBManager;
import com.dormerio.util.NetworkManager;
import com.dormerio.util.RequestInterface;
import com.dormerio.util.SyncHelper;
import com.dormerio.util.ToolBar;
import com.dormerio.util.Tools;
import com.dormerio.util.Util;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LevelResponseActivity extends AppCompatActivity {

    TextView status;
    View sentItem;
    View playerBox;
    Level level;
    View buttonsBox;
    TextView button1, button2;
    /**
     * Posted to handler once the player is prepared. Every pending handler message is cleared with
     * removeCallbacksAndMessages(null) when playback stops or completes.
     */
    Runnable checkProgress;
    Handler handler;
    SeekBar tracker;
    /**
     * Set in setPageBasedOnResponse from the shown response's submission token. The play button
     * reads its file path from here.
     */
    Recorded recorded;
    /**
     * Guards the re-sign-in retry in checkServer; false means one retry is still allowed.
     */
    boolean stopLoop;

    /**
     * Holds the last response passed to setPageBasedOnResponse.
     */
    LevelResponse levelResponse;

    /**
     * An incomplete, not yet successful response that is waiting to be replaced. It is set in
     * setPageBasedOnResponse and deleted from the database once checkServer saves the fresh
     * result.
     */
    LevelResponse tobeDeleted;

    /**
     * Created in onCreate and released in onDestroy. startPlaying resets and reuses this one
     * instance for every playback.
     */
    MediaPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before setupPlayer, so the controller and seek-bar listeners always find a
        // player and onDestroy can release it without a null check.
        mPlayer = new MediaPlayer();
        setContentView(R.layout.activity_feedback);
        new ToolBar().grab(this, findViewById(R.id.toolbar)).setDrawer((DrawerLayout) findViewById(R.id.drawer_layout)).setTitle("نتایج").setSecondary();
        setupPlayer();
        button1 = ((TextView) findViewById(R.id.button1));
        button2 = ((TextView) findViewById(R.id.button2));
        status = (TextView) findViewById(R.id.status);
        sentItem = findViewById(R.id.sentItem);
        playerBox = findViewById(R.id.playerBox);
        // setPageBasedOnResponse appends issue and operator-message rows to this container, so it
        // must be found before any response is shown.
        detailList = findViewById(R.id.detailList);
        buttonsBox = findViewById(R.id.buttonsBox);
        button1.setTypeface(Util.getPrimaryTypeFace(this));
        button2.setTypeface(Util.getPrimaryTypeFace(this));
        status.setTypeface(Util.getPrimaryTypeFace(this));
        ((TextView) sentItem.findViewById(R.id.title)).setTypeface(Util.getPrimaryTypeFace(this));
        ((TextView) sentItem.findViewById(R.id.description)).setTypeface(Util.getPrimaryTypeFace(this));
        // A missing mode defaults to LEVEL_RESPONSE_PAGE, which takes the final branch keyed by
        // level_id.
        int mode = getIntent().getIntExtra("mode", BundleData.LEVEL_RESPONSE_PAGE);

        // List mode: the token identifies a stored response, and its level is loaded first so the
        // buttons have a course and level to act on.
        if (mode == BundleData.LEVEL_RESPONSE_LIST) {
            final String submissionToken = getIntent().getStringExtra("submission_token");
            LevelResponse levelResponse = DBManager.getLevelResponse(submissionToken);
            level = DBManager.getLevel(levelResponse.getLevelId());
            setPageBasedOnResponse(levelResponse);
        } else if (mode == BundleData.LEVEL_NOTIFICATION) {
            // Notification mode loads no level here; setPageBasedOnResponse sets one only when a
            // recording with this token exists. A missing response leaves the page in its layout's
            // default state.
            final String submissionToken = getIntent().getStringExtra("submission_token");
            LevelResponse levelResponse = DBManager.getLevelResponse(submissionToken);
            if (levelResponse != null)
                setPageBasedOnResponse(levelResponse);
        } else {
            // A missing level_id becomes -1, which is passed as is to the database lookups.
            int levelid = getIntent().getIntExtra("level_id", -1);
            level = DBManager.getLevel(levelid);
            //if a response is sent for this level then a sentFile also has to be in DB
            final Recorded sent = DBManager.getSentFile(levelid);
            // No sent recording: both branches below hide the result views and offer the course
            // and record buttons.
            if (sent == null) {
                //the response has not been sent yet
                if (DBManager.canSendAudio(this, level)) {
                    status.setText("اکنون می‌توانید صدای خود را ضبط و ارسال کنید");
                    sentItem.setVisibility(View.GONE);
                    playerBox.setVisibility(View.GONE);
                    // Only one action row is left, so the delimiter between the second and a third
                    // item is hidden.
                    buttonsBox.findViewById(R.id.secondDelimiter).setVisibility(View.GONE);
                    setButton(button1, button_status.COURSE);
                    setButton(button2, button_status.RECORD);
                } else {
                    status.setText("شما هنوز در این سطح اقدامی نکرده‌اید!");
                    sentItem.setVisibility(View.GONE);
                    playerBox.setVisibility(View.GONE);
                    buttonsBox.findViewById(R.id.secondDelimiter).setVisibility(View.GONE);
                    setButton(button1, button_status.COURSE);
                    setButton(button2, button_status.RECORD);
                }
            } else {
                //there is a sent file; show its stored response if it is final, otherwise ask the server
                LevelResponse levelResponse = DBManager.getLevelResponseOfSentFile(sent);

                // Only a stored SUCCESSFUL or ERROR response counts as final and is shown without
                // a network call. A missing response, or any other status, goes to checkServer
                // with the sent file's token.
                if (levelResponse != null && (levelResponse.status.equals(LevelResponse.SUCCESSFUL) || levelResponse.status.equals(LevelResponse.ERROR))) {
                    setPageBasedOnResponse(levelResponse);
                } else {
                    final String submissionToken = sent.submissionToken;
                    checkServer(submissionToken, sent);
                }
            }
        }
    }


    /**
     * Shows the loading box and fetches the response for the token asynchronously. With no network
     * it skips the request and goes straight to the retry state, without a toast. On success the
     * result is tagged with the token and saved, any pending tobeDeleted row is removed, the sent
     * record is saved, and the page is redrawn. Every failure ends in hideLoading with a message
     * and a retry button.
     */
    private void checkServer(final String submissionToken, final Recorded sent) {
        showLoading();
        if (!Util.checkNetwork(this)) {
            hideLoading(submissionToken, sent);
            return;
        }
        // The session id is read from the database on each call, not taken from the sign-in
        // callback's argument.
        final String sessionId = DBManager.getSessionId(this);
        // Builds a new Retrofit client for every request, including retries.
        Retrofit retrofit =
                new Retrofit.Builder()
                        .baseUrl("https://app-server.example")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);

        Call<ResponseBody> call = retrofitInterface.getLevelResponse(sessionId, submissionToken);

        // Retrofit on Android delivers these callbacks on the main thread, so they update views
        // directly.
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try
                {
                    // A non-null error body marks an unsuccessful HTTP status. The body is parsed
                    // as the same model to read its error code.
                    if (response.errorBody() != null) {
                        String error = response.errorBody().string();
                        Gson gson = Tools.getGson();
                        LevelResponseModel lrm = gson.fromJson(error, LevelResponseModel.class);
                        // On token_expired, the stored credentials are used to sign in again, and
                        // the same request may be repeated. The return below stops the generic
                        // error path from also running. A null error field throws here and lands
                        // in the catch.
                        if (lrm.error.equals("token_expired")) {

                            Context context = LevelResponseActivity.this;
                            String username = DBManager.getUsername(context);
                            String password = DBManager.getPassword(context);

                            NetworkManager.signIn(LevelResponseActivity.this, username, password, new NetworkManager.OnSignin() {
                                @Override
                                public void onSuccess(String sessionId) {
                                    // stopLoop lets a token_expired answer trigger only one
                                    // re-sign-in retry; a second expiry in a row shows the error
                                    // toast and resets the flag, as does a successful answer, so
                                    // the next expiry may retry once again.
                                    if (!stopLoop) {
                                        checkServer(submissionToken, sent);
                                        stopLoop = true;
                                    } else {
                                        hideLoading(getResources().getString(R.string.error), submissionToken, sent);
                                        stopLoop = false;
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    hideLoading(error, submissionToken, sent);
                                }
                            });
                            return;
                        }
                        // Any other server error shows the model's error text and the retry
                        // button.
                        hideLoading(lrm.getError(), submissionToken, sent);
                    } else {
                        //success
                        String result = response.body().string();
                        Gson gson = Tools.getGson();
                        LevelResponseModel lrm = gson.fromJson(result, LevelResponseModel.class);
                        if(lrm.success.equals("true")) {
                            stopLoop = false;
                            int revId = lrm.rev_id;
                            // A positive rev_id is recorded for sync; zero or a negative value
                            // leaves the stored one unchanged.
                            if (revId > 0) {
                                SyncHelper.setRevId(LevelResponseActivity.this, revId);
                            }
                            hideLoading();
                            // The token used for the request is written into the result before
                            // saving, so the saved row is tied to this submission whatever the
                            // body held.
                            lrm.result.submissionToken = submissionToken;
                            DBManager.saveLevelResponse(LevelResponseActivity.this, lrm.result);
                            // Removes the incomplete response that made setPageBasedOnResponse
                            // trigger this fetch.
                            if (tobeDeleted != null)
                                DBManager.deleteLevelResponse(tobeDeleted);
                            DBManager.saveRecorded(sent);
                            setPageBasedOnResponse(lrm.result);

                        } else {
                            hideLoading(lrm.error, submissionToken, sent);
                        }
                    }
                } catch (Exception e) {
                    // Any parse or I/O failure, including null fields in the model, ends in the
                    // generic error and the retry state.
                    hideLoading(getResources().getString(R.string.error), submissionToken, sent);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport-level failure: the request got no HTTP response at all.
                hideLoading(getResources().getString(R.string.error), submissionToken, sent);
            }
        });
    }

    /**
     * Toggles only the box; the spinner and retry button inside keep the state that the last
     * hideLoading or retry click left.
     */
    private void showLoading() {
        findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);
    }

    /**
     * Used only after a successful fetch, and it hides the whole box, retry state included.
     */
    private void hideLoading() {
        findViewById(R.id.loadingBox).setVisibility(View.GONE);
    }

    /**
     * Shows the message as a toast, then switches the box into its retry state.
     */
    private void hideLoading(String error, final String submissionToken, final Recorded sent) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        hideLoading(submissionToken, sent);
    }

    /**
     * Keeps the loading box visible but swaps the spinner for a retry button. A click restores the
     * spinner and repeats checkServer with the same token and recording. Each call replaces the
     * previous listener.
     */
    private void hideLoading(final String submissionToken, final Recorded sent) {
        final ProgressBar loadingProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
        final TextView loadingButton = (TextView) findViewById(R.id.loadingButton);
        loadingProgressBar.setVisibility(View.GONE);
        loadingButton.setVisibility(View.VISIBLE);
        loadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                loadingButton.setVisibility(View.GONE);
                checkServer(submissionToken, sent);
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the activity leaves the foreground, and this also clears the
        // progress loop.
        stopPlaying();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPlayer.release();
    }

    View detailContainer;
    View detailList;

    /**
     * Draws the page for one response. An incomplete response whose status is not SUCCESSFUL is
     * not drawn: it is marked for deletion and fetched again, and checkServer calls back here with
     * the fresh result. Otherwise the header row gets its icon, and its title and duration line
     * come from the recording with the same token.
     */
    private void setPageBasedOnResponse(LevelResponse levelResponse) {
        this.levelResponse = levelResponse;
        recorded = DBManager.getRecorded(levelResponse.getSubmissionToken());
        //level response is not complete
        if (levelResponse.notComplete) {
            if (!levelResponse.getSubmissionStatus().equals(LevelResponse.SUCCESSFUL)) {
                tobeDeleted = levelResponse;
                checkServer(levelResponse.getSubmissionToken(), recorded);
                return;
            } else {
                // A successful response flagged as incomplete has the flag cleared and saved, so
                // it is not fetched again next time.
                levelResponse.notComplete = false;
                DBManager.updateLevelResponse(levelResponse);
            }
        }
        View sentItemView = findViewById(R.id.sentItem);

        ImageView statusImage = ((ImageView) sentItemView.findViewById(R.id.statusImage));
        TextView title = ((TextView) sentItemView.findViewById(R.id.title));
        TextView description = ((TextView) sentItemView.findViewById(R.id.description));
        // Statuses other than SUCCESSFUL and ERROR keep the icon from the layout.
        if (levelResponse.getSubmissionStatus().equals(LevelResponse.SUCCESSFUL)) {
            statusImage.setImageResource(R.drawable.icon_green);
        } else if (levelResponse.getSubmissionStatus().equals(LevelResponse.ERROR)) {
            statusImage.setImageResource(R.drawable.icon_red);
        }
        Recorded item = DBManager.getRecorded(levelResponse.getSubmissionToken());

        if (item != null) {
            // Replaces level with the recording's level. In notification mode this is the only
            // place level gets a value.
            level = DBManager.getLevel(item.getLevelId());
            String des = "";
            des += level.getTitle();
            if (item != null)
                des += "/" + item.getShowName();
            title.setText("قرائت " + des);
            String date = item.getDate();
            // A date stored as null or as the text "null" shows no date. Otherwise it follows a
            // bar: date D gives the formatted duration, then "|D".
            if (date == null || date.equals("null")) date = "";
            else date = "|" + date;
            description.setText(Util.getTimeFormat(item.getDuration()) + date);
        }


        // Responses still IN_PROGRESS or CHECKING show a waiting message and hide both buttons.
        // Any other status is judged by isSuccessful.
        if (!levelResponse.getSubmissionStatus().equals(LevelResponse.IN_PROGRESS) && !levelResponse.getSubmissionStatus().equals(LevelResponse.CHECKING))
            if (levelResponse.isSuccessful()) {
                //this level is finished successfully
                status.setText(getResources().getString(R.string.afarin));
                setButton(button1, button_status.COURSE);
                setButton(button2, button_status.NEXT_LEVEL);
            } else {
                //this level is not finished
                status.setText(getResources().getString(R.string.failed));
                // Each issue becomes a row with a bottom margin, and tapping a row streams that
                // issue's video in VideoActivity. Rows are appended to detailList without clearing
                // it first.
                LayoutInflater inflater = getLayoutInflater();
                Issue[] issues = levelResponse.getIssues();
                if (issues != null)
                    for (final Issue issue : issues) {
                        final View view = inflater.inflate(R.layout.feedback_detail_item, null);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.half_general_padding));
                        view.setLayoutParams(params);
                        TextView message = (TextView) view.findViewById(R.id.message);
                        // If building the text throws, for example because an issue has no phrase,
                        // the exception is swallowed and the row keeps the layout's message text.
                        try {
                            String text = issue.getTitle() + " در " + Util.convertHtmlToString(issue.getPhrase().getPhrase());
                            message.setText(text);
                        } catch (Exception e) {
                        }

                        message.setTypeface(Util.getPrimaryTypeFace(this));
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(LevelResponseActivity.this, VideoActivity.class);
                                intent.putExtra("mode", BundleData.STREAM);
                                intent.putExtra("url", "https://app-server.example/app/issue_video/" + issue.getVideo());
                                startActivity(intent);
                            }
                        });
                        ((LinearLayout) detailList).addView(view);
                    }
                // The operator message row streams custom_file when tapped if there is one;
                // otherwise its play icon is hidden and the row has no click action. Any exception
                // here is swallowed, and rows already added stay.
                try {
                    if (levelResponse.operator_message != null) {
                        final View view = inflater.inflate(R.layout.feedback_detail_item, null);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.half_general_padding));
                        view.setLayoutParams(params);
                        TextView message = (TextView) view.findViewById(R.id.message);
                        String text = levelResponse.operator_message;
                        message.setText(text);
                        message.setTypeface(Util.getPrimaryTypeFace(this));
                        if (levelResponse.custom_file != null) {
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(LevelResponseActivity.this, VideoActivity.class);
                                    intent.putExtra("mode", BundleData.STREAM);
                                    intent.putExtra("url", "https://app-server.example/app/custom_file/" + levelResponse.custom_file);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            view.findViewById(R.id.play_icon).setVisibility(View.GONE);
                        }
                        ((LinearLayout) detailList).addView(view);
                    }
                } catch (Exception e) {
                }
                setButton(button1, button_status.COURSE);
                setButton(button2, button_status.CURRENT_LEVEL);
            }
        else {
            status.setText("قرائت شما در نوبت بررسی است");
            buttonsBox.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the play/pause control, the seek bar and the progress loop. It must run before
     * startPlaying or stopPlaying, which use handler and tracker.
     */
    private void setupPlayer() {
        findViewById(R.id.playerController).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle follows the player's own playing state. The icon turns to pause
                // before the async prepare finishes.
                if (!mPlayer.isPlaying()) {
                    setPlayerControllerUI(true);
                    startPlaying(recorded.getPath());
                } else {
                    stopPlaying();
                    setPlayerControllerUI(false);
                }
            }
        });
        tracker = ((SeekBar) findViewById(R.id.tracker));
        tracker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the touch ends. The bar's value is used as milliseconds, because
                // checkProgress sets the bar's max from getDuration.
                mPlayer.seekTo(seekBar.getProgress());
            }
        });
        handler = new Handler();
        checkProgress = new Runnable() {
            @Override
            public void run() {
                // The maximum is reset on every tick, from the prepared player; the loop reposts
                // itself every 500 ms until callbacks are removed.
                tracker.setMax(mPlayer.getDuration());
                tracker.setProgress(mPlayer.getCurrentPosition());
                handler.postDelayed(this, 500);
            }
        };
    }

    private void setPlayerControllerUI(boolean isPlaying) {
        ((ImageView) findViewById(R.id.playerController)).setImageResource((isPlaying ? R.drawable.pause3 : R.drawable.play3));
    }

    /**
     * reset clears any previous source so the one player can be reused. prepareAsync returns at
     * once, and onPrepared then starts playback and the progress loop. An IOException from
     * setDataSource restores the play icon and shows the error toast.
     */
    private void startPlaying(final String mFileName) {
        // The progress loop starts once the player is prepared.
        try {
            mPlayer.reset();
            mPlayer.setDataSource(mFileName);

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Resets only when the position is not zero, then stops the loop, rewinds the
                    // bar and restores the play icon.
                    if (mPlayer.getCurrentPosition() != 0) {
                        mPlayer.reset();
                        handler.removeCallbacksAndMessages(null);
                        tracker.setProgress(0);
                        setPlayerControllerUI(false);
                    }
                }
            });
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mPlayer.start();
                    handler.post(checkProgress);
                }
            });
            mPlayer.prepareAsync();
        } catch (IOException e) {
            setPlayerControllerUI(false);
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Also runs from onPause when nothing is playing. It clears every pending handler message and
     * rewinds the bar, but leaves the controller icon as it is.
     */
    private void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
        handler.removeCallbacksAndMessages(null);
        tracker.setProgress(0);
    }

    /**
     * Sets a button's label and click action for one of four targets. Each action reads the level
     * field when clicked, not when set, so level must be non-null by then.
     */
    private void setButton(TextView textView, final button_status status) {
        if (status.equals(button_status.COURSE)) {
            textView.setText("شرکت در دوره آموزشی");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.animateView(view);
                    Intent i = new Intent(LevelResponseActivity.this, MainActivity.class);
                    i.putExtra("course_id", level.getCourseId());
                    startActivity(i);
                }
            });
        } else if (status.equals(button_status.RECORD)) {
            textView.setText("ورود به ضبط صدا");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.animateView(view);
                    Intent intent = new Intent(LevelResponseActivity.this, RecordVoiceActivity.class);
                    intent.putExtra("level_id", level.getTheId());
                    startActivity(intent);
                }
            });
        } else if (status.equals(button_status.NEXT_LEVEL)) {
            textView.setText("ورود به تعیین سطح بعدی");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.animateView(view);
                    // With no next level, a toast appears only when all levels are finished;
                    // otherwise the tap does nothing.
                    Level nextLevel = DBManager.getNextLevel(level);
                    if (nextLevel == null) {
                        if (DBManager.checkIfAllLevelsFinished(LevelResponseActivity.this)) {
                            Toast.makeText(LevelResponseActivity.this, "سطح آخر، به پیام خصوصی مراجعه کنید", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    Intent i = new Intent(LevelResponseActivity.this, MainActivity.class);
                    i.putExtra("level_id", nextLevel.getCourseId());
                    startActivity(i);
                }
            });
        } else if (status.equals(button_status.CURRENT_LEVEL)) {
            textView.setText("ورود به تعیین سطح فعلی");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.animateView(view);
                    Intent i = new Intent(LevelResponseActivity.this, MainActivity.class);
                    i.putExtra("level_id", level.getCourseId());
                    startActivity(i);
                }
            });
        }
    }

    /**
     * The four actions setButton can attach to a button.
     */
    enum button_status {
        COURSE,
        RECORD,
        NEXT_LEVEL,
        CURRENT_LEVEL,
    }

}
