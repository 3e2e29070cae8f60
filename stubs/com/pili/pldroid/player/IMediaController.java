/*
 * Stand-in for the PLDroid video player's media controller interface (com.pili.pldroid.player is
 * not served): the members PlaybackController implements and calls. The player hands its
 * MediaPlayerControl to the controller through setMediaPlayer.
 */
package com.pili.pldroid.player;

import android.view.View;

public interface IMediaController {

    void setMediaPlayer(MediaPlayerControl player);

    void show();

    void show(int timeout);

    void hide();

    boolean isShowing();

    void setEnabled(boolean enabled);

    void setAnchorView(View view);

    interface MediaPlayerControl {

        boolean isPlaying();

        long getCurrentPosition();

        long getDuration();

        void seekTo(long position);
    }
}
