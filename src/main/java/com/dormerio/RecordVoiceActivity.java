/*
 * Lets the user record their voice reading a level's text, replay or delete saved takes, and
 * upload one for assessment. onCreate gates entry first: a locked level or a submission already in
 * progress ends the screen, and a level whose audio can't yet be sent redirects to a quiz. The
 * record button drives checkRecord, which runs a three-second countdown on the shared Handler
 * timer before startRecording, which then ticks recTime once a second up to MAX_RECORD_TIME.
 * stopRecording reads the finished file's duration with durationChecker and saves it through
 * DBManager, and setPage(LIST) rebuilds the rows from the database. Uploading posts a multipart
 * form with OkHttp and reacts to expired sessions, pending requests and unsynced state.
 */
package com.dormerio;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dormerio.custom.CustomLoading;
import com.dormerio.response.SubmittionResponseModel;
import com.dormerio.structure.Level;
import com.dormerio.structure.LevelResponse;
import com.dormerio.structure.Recorded;
import com.dormerio.util.BundleData;
import com.dormerio.util.DBManager;
import com.dormerio.util.NetworkManager;
import com.dormerio.util.SyncHelper;
import com.dormerio.util.ToolBar;
import com.dormerio.util.Tools;
import com.dormerio.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uses one MediaPlayer for playback, a second only to read durations, and a new MediaRecorder for
 * each take; the countdown and the recording tick share one Handler.
 */
public class RecordVoiceActivity extends Activity {

    /**
     * Created in setupPlayer and reused for every row by resetting it in startPlaying; released in
     * onDestroy.
     */
    MediaPlayer mPlayer;
    ImageView recordButton;
    Level level;
    /**
     * Cleared on each successful upload; otherwise read and toggled only inside the token_expired
     * sign-in callback.
     */
    boolean stopLoop;
    /**
     * Page states for setPage: EMPTY shows the message, READ shows the board with the text to
     * read, and LIST shows saved takes or falls back to EMPTY.
     */
    final int
            EMPTY = 0,
            READ = 1,
            LIST = 2;
    /**
     * Never played; it only prepares a finished file so getDuration can be read. It is created
     * before the entry checks, so onDestroy can release it even after an early finish().
     */
    MediaPlayer durationChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_voice);
        customLoading = new CustomLoading();

        durationChecker = new MediaPlayer();

        // Defaults to -1 when the intent carries no level_id extra.
        int levelId = getIntent().getIntExtra("level_id", -1);
        level = DBManager.getLevel(levelId);

        // is it allowed to access it? (because of its locked state)
        Level previous = DBManager.getPreviousLevel(level);
        // Entry requires the previous level, if there is one, to have status 1; a level with no
        // previous level always passes this check.
        if (previous != null && DBManager.getLevelStatus(previous) != 1) {
            Toast.makeText(this, "ابتدا باید سطوح قبلی را بگذرانید", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // are you allowed to record it? (because is it pending?)
            boolean existsInProgress = DBManager.existsInProgress();
            // existsInProgress takes no level, so any submission still in progress blocks
            // recording on this screen.
            if (existsInProgress) {
                Toast.makeText(this, "شما قبلا صدای خود را ارسال کرده‌اید و در حال بررسی است", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // is the audio sendable for this level?
                if (!DBManager.canSendAudio(this, level)) {
                    // Opens the quiz in PRE_LEVEL mode with this level's exam id, and finish()
                    // keeps the back button from returning here.
                    Intent intent = new Intent(RecordVoiceActivity.this, QuizActivity.class);
                    intent.putExtra("mode", BundleData.PRE_LEVEL);
                    intent.putExtra("level_id", levelId);
                    intent.putExtra("quiz_id", level.getExamId());
                    startActivity(intent);
                    finish();
                } else {
                    TextView curtain = (TextView) findViewById(R.id.curtain);
                    curtain.setTypeface(Util.getPrimaryTypeFace(this));
                    new ToolBar().grab(this, findViewById(R.id.toolbar))
                            .setDrawer((DrawerLayout) findViewById(R.id.drawer_layout))
                            .setTitle("ضبط و ارسال صدا")
                            .setSecondary();
                    // Only this branch creates mPlayer, which is why onPause and onDestroy check
                    // it for null after an early exit.
                    setupPlayer();

                    ((TextView) findViewById(R.id.board)).setText(level.getContent());
                    ((TextView) findViewById(R.id.board)).setTypeface(Util.getArabicBoldTypeFace(this));
                    // Building the list can itself finish the activity when a sent take already
                    // has a successful response.
                    setPage(LIST);

                    ((TextView) findViewById(R.id.message)).setTypeface(Util.getPrimaryTypeFace(this));


                    ((TextView) findViewById(R.id.the_title)).setTypeface(Util.getPrimaryTypeFace(this));
                    ((TextView) findViewById(R.id.timer)).setTypeface(Util.getPrimaryTypeFace(this));
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops playback whenever the activity leaves the foreground.
        stopPlaying();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mPlayer is null when onCreate left through one of its finish() branches.
        if (mPlayer != null) mPlayer.release();
        durationChecker.release();
    }

    private void setupPlayer() {
        mPlayer = new MediaPlayer();

        recordButton = (ImageView) findViewById(R.id.recordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                checkRecord();
            }
        });
    }

    /**
     * Each branch calls clearAll first, so only one of the three containers ends up visible.
     */
    private void setPage(int status) {
        if (status == EMPTY) {
            clearAll();
            findViewById(R.id.message).setVisibility(View.VISIBLE);
        } else if (status == READ) {
            clearAll();
            findViewById(R.id.container_board).setVisibility(View.VISIBLE);
        } else if (status == LIST) {

            // Takes are read from the database on every call, so saves and deletions show up on
            // the next rebuild.
            List<Recorded> recordeds = DBManager.getRecordeds(level.getTheId());

            // A null or empty result is shown as the EMPTY page.
            if (recordeds == null || recordeds.size() < 1) {
                setPage(EMPTY);
            } else {

                clearAll();
                findViewById(R.id.container_list).setVisibility(View.VISIBLE);

                LinearLayout list = (LinearLayout) findViewById(R.id.list);
                // Clearing first keeps rows from doubling when LIST is shown again after each
                // recording.
                list.removeAllViews();
                LayoutInflater inflater = getLayoutInflater();
                for (int i = 0; i < recordeds.size(); i++) {
                    final Recorded item = recordeds.get(i);

                    // A sent take whose stored response is SUCCESSFUL means the level is already
                    // passed: a toast is shown, the activity finishes and the loop returns before
                    // adding more rows.
                    if (item.isSent()) {
                        LevelResponse levelResponse = DBManager.getLevelResponseOfSentFile(item);
                        if (levelResponse != null && levelResponse.getSubmissionStatus().equals(LevelResponse.SUCCESSFUL)) {
                            // it has finally passed
                            Toast.makeText(this, "شما این مرحله را با موفقیت پشت سر گذاشته‌اید", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    }

                    // it is not successful
                    final View inflatedView = inflater.inflate(R.layout.box_recorded, null);
                    // Full-width rows with a bottom margin of general_padding between them.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.general_padding));
                    inflatedView.setLayoutParams(params);
                    final ImageView playPause = (ImageView) inflatedView.findViewById(R.id.playPause);
                    TextView name = (TextView) inflatedView.findViewById(R.id.name);
                    name.setTypeface(Util.getPrimaryTypeFace(this));
                    name.setText(item.getShowName());


                    // If formatting the duration or date throws, that text view keeps its inflated
                    // content and the row is still added.
                    try {
                        TextView dateAndLength = (TextView) inflatedView.findViewById(R.id.dateAndLength);
                        dateAndLength.setTypeface(Util.getPrimaryTypeFace(this));
                        dateAndLength.setText(Util.getTimeFormat(item.getDuration()) + " | " + item.getDate());
                    } catch (Exception e) {
                        // ignore
                    }

                    // Only one row plays at a time, and active holds the selected button. Example:
                    // A is playing and B is tapped; startPlaying resets the shared player onto B's
                    // file, A's icon is reset and deselected, and B becomes active.
                    playPause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Util.animateView(view);

                            // A selected button means its row is the one playing.
                            if (view.isSelected()) {
                                stopPlaying();
                                view.setSelected(false);
                                active = null;
                                setButtonUI(view, false);
                            } else {
                                // Starting the new file resets the shared player, which ends any
                                // other row's playback before the old button is deselected.
                                startPlaying(item.getPath());
                                view.setSelected(true);
                                // deselect active
                                if (active != null) {
                                    setButtonUI(active, false);
                                    active.setSelected(false);
                                }
                                setButtonUI(view, true);
                                active = view;
                            }
                        }
                    });
                    // Deletes the take from the database and only hides its row instead of
                    // rebuilding the list.
                    inflatedView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Util.animateView(view);
                            DBManager.removeRecorded(item);
                            inflatedView.setVisibility(View.GONE);
                        }
                    });
                    // Sent takes hide the upload button; the listener below is still attached but
                    // can't be tapped.
                    if (item.isSent()) {
                        inflatedView.findViewById(R.id.upload).setVisibility(View.GONE);
                    }

                    inflatedView.findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Util.animateView(view);

                            // When checkNetwork returns false the tap does nothing further here.
                            if (Util.checkNetwork(RecordVoiceActivity.this)) {
                                String sessionId = DBManager.getSessionId(RecordVoiceActivity.this);
                                // With no session the user is sent to sign in, and the upload is
                                // not retried from here when they return.
                                if (sessionId == null) {
                                    // is not logged in so login first
                                    Intent intent = new Intent(RecordVoiceActivity.this, UserActivity.class);
                                    intent.putExtra("mode", BundleData.FORCE_FOR_UPLOAD);
                                    startActivity(intent);
                                } else {
                                    submitFile(sessionId, item);
                                }
                            }

                        }
                    });

                    list.addView(inflatedView);
                }
            }
        }
    }

    /**
     * Shows the loader and posts the form asynchronously. OkHttp runs the callbacks on a
     * background thread, so every outcome must end in a hideLoading call or the loader stays up.
     */
    private void submitFile(final String sessionId, final Recorded recorded) {
        customLoading.showLoading(RecordVoiceActivity.this);

        // A new client is built for each submission.
        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        // Form fields are the level id, the stored rev id, the take's file under its stored name
        // with type audio/mpeg, and the category id.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("level_id", level.getTheId() + "")
                .addFormDataPart("rev_id", SyncHelper.getRevId(this) + "")
                .addFormDataPart("voice", recorded.getName(),
                        RequestBody.create(MediaType.parse("audio/mpeg"), new File(recorded.getPath())))
                .addFormDataPart("category_id", HaamimApplication.categoryId + "")
                .build();

        // The session id is sent as the Authorization header.
        final Request request = new Request.Builder()
                .header("Authorization", sessionId)
                .url("https://api.example/api/v1/assessment/validate")
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure only hides the loader with the generic error string.
                customLoading.hideLoading(getResources().getString(R.string.error));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read once into a string before parsing.
                    String jsonResponse = response.body().string();

                    Gson gson = Tools.getGson();
                    SubmittionResponseModel submittionResponseModel = gson.fromJson(jsonResponse, SubmittionResponseModel.class);

                    // success is compared with the string "true"; a null success falls into the
                    // error branch.
                    if (submittionResponseModel.success != null && submittionResponseModel.success.equals("true")) {
                        // successful upload
                        stopLoop = false;
                        // The stored rev id is replaced only by a positive value; 0 or less keeps
                        // the old one.
                        int revId = submittionResponseModel.rev_id;

                        if (revId > 0) {
                            SyncHelper.setRevId(RecordVoiceActivity.this, revId);
                        }

                        // The take is marked sent before the message shows; the runnable given to
                        // hideLoading then opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which
                        // clears activities above an existing MainActivity in the task.
                        onUploaded(recorded, submittionResponseModel.getResult());
                        customLoading.hideLoading("صدای شما ارسال شد و در حال بررسی است. به‌زودی نتیجه ارزیابی را به اطلاع شما می‌رسانیم", 4000, new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(RecordVoiceActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // If error is null, this equals call throws and the outer catch just hides
                        // the loader.
                        if (submittionResponseModel.error.equals("token_expired")) {
                            // session id has expired
                            String username = DBManager.getUsername(RecordVoiceActivity.this);
                            String password = DBManager.getPassword(RecordVoiceActivity.this);

                            NetworkManager.signIn(RecordVoiceActivity.this, username, password, new NetworkManager.OnSignin() {
                                @Override
                                public void onSuccess(String session) {

                                    // stopLoop lets a token_expired response trigger only one
                                    // sign-in and resubmit. The next token_expired reports an
                                    // error and clears the flag, as does a successful upload, so a
                                    // later upload gets one retry again.
                                    if (!stopLoop) {
                                        submitFile(DBManager.getSessionId(RecordVoiceActivity.this), recorded);
                                        stopLoop = true;
                                    } else {
                                        customLoading.hideLoading(getResources().getString(R.string.error));
                                        stopLoop = false;
                                    }

                                }

                                @Override
                                public void onError(String errorMessage) {
                                    // A failed sign-in hides the loader without a message.
                                    customLoading.hideLoading();
                                }
                            });


                        } else if (submittionResponseModel.error.equals("pending request")) {
                            // there is a previous pending request
                            if (!DBManager.existsInProgress()) {
                                // The server reports a pending request that the local database
                                // doesn't know of, so it is cancelled and the user is asked to
                                // send again; both callbacks show the same message.
                                NetworkManager.cancelPending(RecordVoiceActivity.this, sessionId, new NetworkManager.OnCancelPending() {
                                    @Override
                                    public void onSuccess() {
                                        customLoading.hideLoading("خطا در ارسال مجددا تلاش کنید");
                                    }

                                    @Override
                                    public void onError() {
                                        customLoading.hideLoading("خطا در ارسال مجددا تلاش کنید");
                                    }
                                });
                            } else {
                                // A local request is in progress, so the user is told the earlier
                                // file is still being reviewed.
                                customLoading.hideLoading("فایل ارسالی قبلی شما در حال بررسی است");
                            }
                        } else if (submittionResponseModel.error.equals("not synced")) {
                            // Starts a sync with no callback and reports an error at once, so the
                            // user has to upload again after syncing.
                            NetworkManager.sync(RecordVoiceActivity.this, null);
                            customLoading.hideLoading(getResources().getString(R.string.error));
                        } else {
                            // Any other error is shown using the server's own text from getError.
                            customLoading.hideLoading(submittionResponseModel.getError());
                        }
                    }
                } catch (Exception e) {
                    // Any parse or runtime error, such as a non-JSON body or a null model, hides
                    // the loader with no message.
                    customLoading.hideLoading();
                }
            }
        });
    }

    /**
     * Called from the upload callback: marks the take sent, stores the server result as its
     * submission token, saves it, and then passes the same take to DBManager.removeRest.
     */
    public void onUploaded(Recorded recorded, String submissionToken) {
        Util.log(this, "user submitted voice", null);

        recorded.setSent(true);
        recorded.setSubmissionToken(submissionToken);
        DBManager.saveRecorded(recorded);
        DBManager.removeRest(recorded);


    }

    /**
     * reset returns the shared player to idle from any state, including the stopped state left by
     * stopPlaying, so a new source can be set; prepare runs synchronously. An IOException from an
     * unreadable file is ignored.
     */
    private void startPlaying(String mFileName) {
        try {
            mPlayer.reset();
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();

            // The listener is set again on each start; on completion it resets the active button's
            // icon and selection but leaves active pointing at it.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (active != null) {
                        setButtonUI(active, false);
                        active.setSelected(false);
                    }
                }
            });
        } catch (IOException e) {

        }
    }

    /**
     * The pause icon shows while playing and the play icon otherwise.
     */
    private void setButtonUI(View view, boolean playing) {
        ((ImageView) view).setImageResource(playing ? R.drawable.pause_small : R.drawable.play1);
    }

    private void stopPlaying() {
        if (mPlayer != null) {
            // A stopped player needs a reset before the next use, which startPlaying performs.
            mPlayer.stop();
        }
    }

    /**
     * Hides all three containers so the caller can show exactly one.
     */
    private void clearAll() {
        findViewById(R.id.container_list).setVisibility(View.GONE);
        findViewById(R.id.container_board).setVisibility(View.GONE);
        findViewById(R.id.message).setVisibility(View.GONE);
    }

    /**
     * Created in onCreate and used by every upload outcome to show and hide the loading UI.
     */
    CustomLoading customLoading;

    /**
     * The play button of the row last started, or null after it was toggled off.
     */
    View active;

    /**
     * Counted in one-second ticks, so a take stops by itself after 300 × 1 s, five minutes.
     */
    final int MAX_RECORD_TIME = 300;
    /**
     * Set true only in startRecording, so during the countdown a tap restarts the countdown
     * instead of stopping.
     */
    boolean recording = false;

    /**
     * While recording, stops and shows the list; otherwise shows the text and begins the
     * countdown.
     */
    private void checkRecord() {
        if (recording) {
            stopRecording();
            recording = false;
            ((ImageView) findViewById(R.id.recordButton)).setImageResource(R.drawable.mic);
            // Rebuilding the list shows the take that stopRecording just saved.
            setPage(LIST);
        } else {
            // A tap during the countdown drops its pending tick, so only one countdown runs.
            timer.removeCallbacksAndMessages(null);
            // The text to read stays visible through the countdown and the recording.
            setPage(READ);
            show321();
        }
    }


    /**
     * Created on the activity's thread, so its runnables run there;
     * removeCallbacksAndMessages(null) clears both the countdown and the recording tick.
     */
    Handler timer = new Handler();
    /**
     * Seconds recorded so far; reset to 0 in stopRecording.
     */
    int recTime = 0;
    /**
     * The digit on the curtain; reset to 3 only when it reaches zero, so tapping again while 2 is
     * shown restarts from 2.
     */
    int countDown = 3;

    /**
     * Trace: shows 3, after 1 s drops to 2 and shows it, after 1 s shows 1, and after another
     * second hits 0, resets to 3, hides the curtain and starts recording, about three seconds
     * after the tap.
     */
    private void show321() {
        final TextView curtain = (TextView) findViewById(R.id.curtain);
        curtain.setVisibility(View.VISIBLE);
        curtain.setText(countDown + "");

        final Runnable runnableCountDown = new Runnable() {
            @Override
            public void run() {
                countDown--;
                if (countDown < 1) {
                    // start recording
                    countDown = 3;
                    curtain.setVisibility(View.GONE);
                    startRecording();
                } else {
                    show321();
                }
            }
        };
        timer.postDelayed(runnableCountDown, 1000);

    }


    private void startRecording() {
        // Keeps the screen on while recording; stopRecording clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        recording = true;
        ((ImageView) findViewById(R.id.recordButton)).setImageResource(R.drawable.pause);

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // At the limit, checkRecord takes the stop branch because recording is already
                // true.
                if (recTime >= MAX_RECORD_TIME) {
                    checkRecord();
                    Toast.makeText(RecordVoiceActivity.this, "زمان ضبط شما تمام شد", Toast.LENGTH_SHORT).show();
                } else {
                    // The next tick is posted before the label updates, and stopRecording removes
                    // it.
                    recTime++;
                    timer.postDelayed(this, 1000);
                    setRecTime(recTime);
                }
            }
        };
        timer.postDelayed(runnable, 1000);


        // A new recorder for each take, configured for microphone input, MPEG-4 output and AAC.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        String folderPath = getFolderPath(level.getTheId() + "");

        File file = new File(folderPath);
        // mkdir creates only this last directory, so its parent, the external storage root, must
        // exist.
        if (!file.exists()) file.mkdir();

        String userId = "demouser";

        // Built as folder + "/a_" + user id + a random number from 0 to 99999 + ".mp3"; for
        // example 4217 gives ".../a_<userId>4217.mp3".
        String mFileName = folderPath + "/a_" + userId + new Random().nextInt(100000) + ".mp3";

        mRecorder.setOutputFile(mFileName);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            // checkRecord takes the stop branch: it ends the tick and releases the recorder.
            checkRecord();
            Toast.makeText(this, "خطا در ضبط صدا", Toast.LENGTH_SHORT).show();
            return;
        }
        // Recording starts only after prepare succeeds.
        mRecorder.start();

        // The take is created here and given its duration and date in stopRecording before it is
        // saved.
        current = new Recorded(level.getTheId(), mFileName);
    }

    /**
     * The take currently being recorded.
     */
    Recorded current;

    MediaRecorder mRecorder;

    private void stopRecording() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // If stop or reading the file throws, the catch skips the rest, including saveRecorded, so
        // that recording is not added to the list. The recorder is released either way.
        try {
            // Removing every callback ends the recording tick, and any countdown, before the
            // counter is reset.
            timer.removeCallbacksAndMessages(null);

            recTime = 0;
            setRecTime(0);
            // Stopping finishes the file so durationChecker can read it.
            mRecorder.stop();

            durationChecker.reset();
            durationChecker.setDataSource(current.getPath());
            durationChecker.prepare();
            // Milliseconds become whole seconds by truncation: 4750 ms gives 4.75, saved as 4.
            int sec = (int) (durationChecker.getDuration() / 1000D);
            current.setDuration(sec);
            current.setDate(Util.getCurrentDate());
            DBManager.saveRecorded(current);

        } catch (Exception e) {
            // ignore
        } finally {
            // Each recorder is released after its single take; startRecording creates the next
            // one.
            mRecorder.release();
        }
    }


    /**
     * Returns one folder under the external storage root.
     */
    private String getFolderPath(String levelId) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/haamim/";
    }


    /**
     * Shows seconds through Util.getTimeFormat; it is called on each tick and with 0 when
     * recording stops.
     */
    private void setRecTime(int sec) {
        TextView timerText = (TextView) findViewById(R.id.timer);
        timerText.setText(Util.getTimeFormat(sec));
    }
}
