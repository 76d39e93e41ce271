/*
 * Full-screen player that shows either a video in an EMVideoView or a page in a WebView, chosen by
 * the "mode" extra. In stream mode a "url_array" extra takes precedence and plays a list with next
 * and previous buttons; otherwise the single "url" plays from cache, streams, or downloads first,
 * as on the audio screen. The list path downloads every missing file before playing any, then
 * calls setupVideoViewArray again to show the chosen item. setupVideoView encodes spaces and
 * starts playback once prepared, and the lifecycle methods pause both views and stop the video.
 */
package com.dormerio;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.devbrackets.android.exomedia.EMVideoView;
import com.dormerio.custom.CustomLoading;
import com.dormerio.util.BundleData;
import com.dormerio.util.DBManager;
import com.dormerio.util.FileCacheMap;
import com.dormerio.util.NetworkManager;

public class VideoActivity extends Activity {

    EMVideoView videoView;
    WebView webView;
    /**
     * Used by the list path; the single-file path creates its own local loader instead.
     */
    CustomLoading loading = new CustomLoading();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Keeps the display awake for as long as this window is shown, so long videos are not cut
        // off by screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoView = (EMVideoView) findViewById(R.id.videoView);
        webView = (WebView) findViewById(R.id.webView);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        final String[] urlArray = intent.getStringArrayExtra("url_array");
        // Defaults to STREAM, so a missing extra still plays video rather than loading a page.
        int mode = intent.getIntExtra("mode", BundleData.STREAM);
        if (mode == BundleData.STREAM) {
            videoView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            if (urlArray != null) {
                setupVideoViewArray(videoView, urlArray, 0);
            } else {
                final String localADdress = FileCacheMap.getLocalAddress(url);
                // Same cache test as the audio screen: an unchanged result from getLocalAddress
                // means nothing is cached for this URL.
                if (!localADdress.equals(url)) {
                    setupVideoView(videoView, localADdress);
                } else if (!DBManager.isCacheEnabled(this)) {
                    setupVideoView(videoView, url);
                } else {
                    final CustomLoading loading = new CustomLoading();
                    loading.showLoading(this, getResources().getString(R.string.downloading_resources));
                    NetworkManager.downloadFile(this, url, ".mp4", new NetworkManager.OnDownloadFileDone() {
                        @Override
                        public void onSuccess() {
                            VideoActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The cache lookup is repeated because the download has just
                                    // mapped the URL to a local file.
                                    setupVideoView(videoView, FileCacheMap.getLocalAddress(url));
                                    loading.hideLoading();
                                }
                            });
                        }

                        @Override
                        public void onError() {
                            VideoActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the list path, a failed single download only hides
                                    // the loader without a message and leaves the activity open.
                                    loading.hideLoading();
                                }
                            });
                        }

                        @Override
                        public void onProgress(final long current, final long total, int percent, String url) {
                            VideoActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loading.updateProgress(current, total);
                                }
                            });
                        }
                    });
                }
            }
        } else {
            videoView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.setWebChromeClient(new WebChromeClient());
            // Setting a WebViewClient keeps link navigation inside this WebView instead of passing
            // it to another app; JavaScript is enabled for the loaded page.
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
        }
    }

    /**
     * Shows item index of the list and wires the buttons by calling itself with index ± 1, so no
     * index is stored in a field. For three addresses at index 0, previous is hidden and next
     * leads to 1; at index 2, next is hidden.
     */
    private void setupVideoViewArray(final EMVideoView videoView, final String[] address, final int index) {
        final View next = findViewById(R.id.next);
        final View previous = findViewById(R.id.previous);
        // A null or empty list hides both buttons and plays nothing.
        if (address == null || address.length < 1) {
            next.setVisibility(View.GONE);
            previous.setVisibility(View.GONE);
            return;
        }

        // With caching on, the whole list is downloaded whenever any item is missing; on success
        // the method runs again with the same index and repeats this check before playing.
        if (DBManager.isCacheEnabled(this) && !FileCacheMap.allCachedBefore(address)) {
            loading.showLoading(this, getResources().getString(R.string.downloading_resources));

            NetworkManager.downloadFiles(this, address, ".mp4", new NetworkManager.OnDownloadFileDone() {
                @Override
                public void onSuccess() {
                    VideoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.hideLoading();
                            setupVideoViewArray(videoView, address, index);
                        }
                    });
                }

                @Override
                public void onError() {
                    VideoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.hideLoading(getResources().getString(R.string.error_downloading_resources), 2000, new Runnable() {
                                @Override
                                public void run() {
                                    VideoActivity.this.finish();
                                }
                            });
                        }
                    });
                }

                @Override
                public void onProgress(long current, long total, final int percent, String url) {
                    VideoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Progress here is reported by percent, while the single-file path
                            // passes byte counts.
                            loading.updateProgress(percent);
                        }
                    });
                }
            });
            return;
        }

        // getLocalAddress yields the cached path when one exists; with caching off it can return
        // the remote address itself, which is then streamed.
        setupVideoView(videoView, FileCacheMap.getLocalAddress(address[index]));

        // The last valid index is length - 1, so next is hidden from there on.
        if (index >= address.length - 1) {
            next.setVisibility(View.GONE);
        } else {
            next.setVisibility(View.VISIBLE);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap replaces the listeners for the new index; the loader and download
                    // check run again before playback.
                    setupVideoViewArray(videoView, address, index + 1);
                }
            });
        }

        if (index <= 0) {
            previous.setVisibility(View.GONE);
        } else {
            previous.setVisibility(View.VISIBLE);
            previous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setupVideoViewArray(videoView, address, index - 1);
                }
            });
        }
    }

    private void setupVideoView(final EMVideoView videoView, String address) {
        // escape spaces so the address parses as a URI
        final String encodedAddress = address.replaceAll(" ", "%20");
        // The listener is registered before setVideoURI, so playback starts on its own as soon as
        // the video is prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });
        // Enables the library's built-in playback controls over the video.
        videoView.setDefaultControlsEnabled(true);

        videoView.setVideoURI(Uri.parse(encodedAddress));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
        // The video is paused here, but onResume only resumes the WebView, so a paused video stays
        // paused until the user restarts it.
        if (videoView != null) videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping playback on destroy ends decoding of the current video when the activity goes
        // away.
        if (videoView != null) videoView.stopPlayback();
    }
}
