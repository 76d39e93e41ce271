// Stand-in for ExoMedia's EMVideoView: the platform VideoView does the playing; adds
// setDefaultControlsEnabled (a MediaController when true, none when false).
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Extends VideoView; ExoMedia's EMVideoView extends RelativeLayout.
 */
public class EMVideoView extends VideoView {
    public EMVideoView(Context context) {
        super(context);
    }

    public EMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultControlsEnabled(boolean enabled) {
        if (enabled) {
            MediaController controller = new MediaController(getContext());
            controller.setAnchorView(this);
            setMediaController(controller);
        } else {
            setMediaController(null);
        }
    }
}
