package com.ixdelin.mobile.module.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Plays the video at "intent_key_video_path" full screen from "intent_key_video_current" (ms), and
 * hands back where it got to as "intent_key_video_current".
 */
public class VideoPlayFullScreenActivity extends VideoPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // super.onCreate makes videoView and gives it its path, so seeking only works after it.
        // Without the extra, playback starts at 0.
        videoView.seekTo(getIntent().getLongExtra("intent_key_video_current", 0));
    }

    @Override
    protected String videoPath() {
        return getIntent().getStringExtra("intent_key_video_path");
    }

    @Override
    public void finish() {
        // This is set in finish so that every way out, back included, hands the position back.
        setResult(RESULT_OK, new Intent().putExtra("intent_key_video_current", videoView.getCurrentPosition()));
        super.finish();
    }
}
