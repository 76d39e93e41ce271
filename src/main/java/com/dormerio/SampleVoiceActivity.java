/*
 * Shows a level's text and plays its sample recitation audio from a cached file, a direct stream,
 * or a download made into the cache first. onCreate loads the Level named by the "level_id" extra,
 * fills the text and wires the two navigation labels, then resolves the audio source. Each source
 * path ends in setupPlayer, which creates the MediaPlayer and binds the play button and seek bar.
 * Playback begins only on a tap: startPlaying resets and prepares the player, then polls its
 * position into the SeekBar through the shared handler. stopPlaying and the completion listener
 * both clear that handler's queue, which ends the polling; onPause stops playback and onDestroy
 * releases the player.
 */
package com.dormerio;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dormerio.custom.CustomLoading;
import com.dormerio.structure.Level;
import com.dormerio.util.DBManager;
import com.dormerio.util.FileCacheMap;
import com.dormerio.util.NetworkManager;
import com.dormerio.util.ToolBar;
import com.dormerio.util.Util;

import java.io.IOException;

public class SampleVoiceActivity extends AppCompatActivity {

    /**
     * Created only in setupPlayer, so it stays null until an audio source has been resolved;
     * onDestroy and stopPlaying check for that.
     */
    MediaPlayer mPlayer;
    /**
     * Replaced with a new Handler in setupPlayer; removeCallbacksAndMessages(null) on it is what
     * stops checkProgress from rescheduling.
     */
    Handler handler = new Handler();
    View controllerBox;
    Runnable runnable;
    Level currentLevel;
    /**
     * Self-reposting progress tick built in setupPlayer and first posted from onPrepared.
     */
    Runnable checkProgress;
    SeekBar tracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_voice);
        ToolBar toolBar = new ToolBar();
        toolBar.grab(this, findViewById(R.id.toolbar))
                .setDrawer((DrawerLayout) findViewById(R.id.drawer_layout))
                .setTitle("نمونه صحیح قرائت")
                .setSecondary();

        TextView course = (TextView) findViewById(R.id.course);
        TextView youread = (TextView) findViewById(R.id.you_read);
        course.setTypeface(Util.getPrimaryTypeFace(this));
        youread.setTypeface(Util.getPrimaryTypeFace(this));
        // Defaults to -1 when the extra is absent; the loaded level is used without a null check
        // for its content, course id and audio path.
        final int levelId = getIntent().getIntExtra("level_id", -1);
        final Level level = DBManager.getLevel(levelId);
        setLevel(level);
        TextView contentBox = (TextView) findViewById(R.id.contentBox);
        contentBox.setTypeface(Util.getArabicBoldTypeFace(this));
        contentBox.setText(level.getContent());
        course.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.animateView(view);
                Intent intent = new Intent(SampleVoiceActivity.this, MainActivity.class);
                intent.putExtra("course_id", level.getCourseId());
                startActivity(intent);
            }
        });
        youread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.animateView(view);
                Intent intent = new Intent(SampleVoiceActivity.this, RecordVoiceActivity.class);
                intent.putExtra("level_id", level.getTheId());
                startActivity(intent);
            }
        });

        // The remote address is also the key used for every FileCacheMap lookup below, so the
        // post-download lookup must use this same string.
        final String url = "https://quran-app.example/app/level_audio/" + getLevel().getAudioUrl();

        final CustomLoading loading = new CustomLoading();

        final String localADdress = FileCacheMap.getLocalAddress(url);
        // The code treats getLocalAddress returning its argument unchanged as "no cached copy";
        // any other result is a local file that can be played without the network.
        if (!localADdress.equals(url)) {
            setupPlayer(localADdress, true);
        } else {
            // With caching off the audio is streamed, passing local=false so the play button
            // checks the network before each start; the return skips the download branch.
            if (!DBManager.isCacheEnabled(this)) {
                setupPlayer(url, false);
                return;
            }
            loading.showLoading(this, getResources().getString(R.string.downloading_resources));
            // Each download callback moves its work onto the UI thread with runOnUiThread, since
            // all three touch views or the loader.
            NetworkManager.downloadFile(this, url, ".mp3", new NetworkManager.OnDownloadFileDone() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.hideLoading();
                            // The address is looked up again because the cache now maps the remote
                            // URL to the newly saved file.
                            setupPlayer(FileCacheMap.getLocalAddress(url), true);
                        }
                    });
                }

                @Override
                public void onError() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With no audio to play, the error text is shown for 3000 ms and then
                            // the activity closes itself.
                            loading.hideLoading(SampleVoiceActivity.this.getResources().getString(R.string.error_downloading_resources),
                                    3000, new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });
                        }
                    });
                }

                @Override
                public void onProgress(final long current, final long total, int percent, String url) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.updateProgress(current, total);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping and resetting the icon here means returning to the screen shows the play state,
        // not a stale pause icon.
        stopPlaying();
        setPlayerControllerUI(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) mPlayer.release();
    }

    private void setLevel(Level level) {
        this.currentLevel = level;
    }

    private Level getLevel() {
        return currentLevel;
    }

    /**
     * url is either a local path or a remote address; local decides whether a network check guards
     * each start. A new MediaPlayer replaces mPlayer on every call.
     */
    private void setupPlayer(final String url, final boolean local) {
        mPlayer = new MediaPlayer();
        findViewById(R.id.playerController).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The single controller toggles: when idle it starts playback, when playing it
                // stops and resets the position.
                if (!mPlayer.isPlaying()) {
                    if (url == null)
                        Toast.makeText(SampleVoiceActivity.this, "voice url is null", Toast.LENGTH_SHORT).show();
                    else if (local) {
                        setPlayerControllerUI(true);
                        startPlaying(url);
                    }
                    else if (Util.checkNetwork(SampleVoiceActivity.this, true)) {
                        setPlayerControllerUI(true);
                        startPlaying(url);
                    }
                } else {
                    stopPlaying();
                    setPlayerControllerUI(false);
                }
            }
        });

        // The seek bar is kept in a field because checkProgress, the completion listener and
        // stopPlaying all update it.
        tracker = (SeekBar) findViewById(R.id.tracker);
        tracker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
                // Seeking happens only when the user lets go of the thumb; progress is in
                // milliseconds because the max comes from getDuration, so a release at 12000 seeks
                // to 12 s.
                mPlayer.seekTo(seekbar.getProgress());
            }
        });
        handler = new Handler();
        checkProgress = new Runnable() {
            @Override
            public void run() {
                // The max is set again on every tick; the first tick runs once preparation has
                // finished.
                tracker.setMax(mPlayer.getDuration());
                tracker.setProgress(mPlayer.getCurrentPosition());
                // Reschedules itself every 500 ms until the handler's queue is cleared.
                handler.postDelayed(this, 500);
            }
        };
    }

    private void setPlayerControllerUI(boolean isPlaying) {
        ((ImageView) findViewById(R.id.playerController)).setImageResource( isPlaying ? R.drawable.pause3 : R.drawable.play3);
    }

    /**
     * reset returns the player to its idle state so setDataSource is allowed again after an
     * earlier play, stop or completion. An IOException from setDataSource reverts the icon and
     * shows an error toast.
     */
    private void startPlaying(String mFileName) {
        try {
            mPlayer.reset();
            mPlayer.setDataSource(mFileName);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Only a completion at a non-zero position resets the player and UI; one
                    // reported at position 0 leaves them unchanged.
                    if (mediaPlayer.getCurrentPosition() != 0) {
                        mPlayer.reset();
                        // Clearing the queue ends the progress polling before the bar is zeroed,
                        // so a pending tick cannot set it back.
                        handler.removeCallbacksAndMessages(null);
                        tracker.setProgress(0);
                        setPlayerControllerUI(false);
                    }
                }
            });
            mPlayer.prepareAsync();
            // The prepared listener is set after prepareAsync, which relies on preparation not
            // finishing before this line runs. Progress polling starts once the player is prepared.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mPlayer.start();
                    handler.post(checkProgress);
                }
            });
        } catch (IOException e) {
            setPlayerControllerUI(false);
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Can run before setupPlayer has ever been called: both the player and the seek bar are
     * null-checked, and the handler always exists from field initialisation.
     */
    private void stopPlaying() {
        if (mPlayer != null)
            mPlayer.stop();
        handler.removeCallbacksAndMessages(null);
        if (tracker != null) tracker.setProgress(0);
    }
}
