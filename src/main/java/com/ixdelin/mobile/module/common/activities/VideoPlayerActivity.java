/*
 * Holds one PLVideoView that fills the screen. It starts playing on resume, pauses on pause and
 * stops on destroy. Subclasses change the source by overriding videoPath.
 */
package com.ixdelin.mobile.module.common.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pili.pldroid.player.widget.PLVideoView;

/**
 * Plays the video at "video_url".
 */
public class VideoPlayerActivity extends AppCompatActivity {

    protected PLVideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new PLVideoView(this, null);
        setContentView(videoView);
        // videoPath runs inside onCreate, so an override must not rely on anything its own
        // onCreate sets after super.
        videoView.setVideoPath(videoPath());
    }

    protected String videoPath() {
        return getIntent().getStringExtra("video_url");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starting here resumes playback each time the screen returns.
        videoView.start();
    }

    @Override
    protected void onPause() {
        videoView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        super.onDestroy();
    }
}
