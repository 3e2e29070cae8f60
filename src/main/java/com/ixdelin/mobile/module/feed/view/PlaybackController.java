/*
 * Keeps a seek bar and a time label in step with the player by polling once a second through
 * updateHandler. setMediaPlayer starts the loop, and each tick calls updateProgress to refresh the
 * bar and the text. The bar's scale depends on the duration: when a hundredth of it is under 1000
 * ms the bar counts seconds, otherwise it counts percent. Dragging the bar sets seeking and
 * cancels pending ticks, and the loop resumes after the seek. release only stops further
 * rescheduling, and the show and hide methods do nothing.
 */
package com.ixdelin.mobile.module.feed.view;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.utils.ToastUtils;
import com.pili.pldroid.player.IMediaController;

public class PlaybackController implements IMediaController {

    private TextView timeText;
    private SeekBar seekBar;
    /**
     * One hundredth of the duration in ms; it stays zero until the player reports a duration.
     */
    private long updateStep;
    private long duration;
    private MediaPlayerControl player;
    /**
     * True while the user drags the bar, so polling does not overwrite the thumb position.
     */
    private boolean seeking;
    private boolean released;

    @SuppressLint("HandlerLeak")
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    updateProgress();
                    // While seeking, without a player or when paused, the tick only reschedules
                    // itself.
                    if (seeking || player == null || !player.isPlaying()) {
                    } else {
                        ToastUtils.debug("mPlayer.getCurrentPosition():" + player.getCurrentPosition());
                        ToastUtils.debug("mPlayer.mDuration:" + duration);

                        // stop polling once playback is within a second of the end
                        if (player != null && duration > 0) {
                            // For example, with duration 60000 and position 59500 the gap is 500,
                            // so the loop ends without rescheduling.
                            if ((duration - player.getCurrentPosition()) < 1000) {
                                break;
                            }
                        }
                    }

                    if (!released) {
                        updateHandler.sendEmptyMessageDelayed(1, 1000);
                    }

                    break;
            }
        }
    };

    public PlaybackController(final SeekBar seekBar, TextView time) {
        this.timeText = time;
        this.seekBar = seekBar;

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
                // Drops any queued tick so no update moves the thumb mid-drag.
                updateHandler.removeMessages(1);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (player == null) {
                    return;
                }

                // short media: progress is in seconds, otherwise in percent
                if (updateStep > 0 && updateStep < 1000) {
                    // For example, with duration 45000 and step 450, progress 30 seeks to 30000
                    // ms.
                    player.seekTo(seekBar.getProgress() * 1000);
                } else {
                    // For example, with duration 600000 and progress 25, it seeks to 150000 ms.
                    player.seekTo(duration * seekBar.getProgress() / 100);
                }
                updateHandler.removeMessages(1);
                seeking = false;
                // Clears any tick queued during the drag, then restarts polling one second later.
                updateHandler.sendEmptyMessageDelayed(1, 1000);
            }
        });

    }

    @Override
    public boolean isShowing() {
        // Visibility is read from the time label.
        return (timeText.getVisibility() == View.VISIBLE);
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updateTimeDisplay();
        // updateTimeDisplay reads from the player, so a null player here would throw.
        updateHandler.sendEmptyMessageDelayed(1, 1000);
    }

    @Override
    public void setAnchorView(View view) {

    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void show() {

    }

    @Override
    public void show(int timeout) {

    }

    @Override
    public void hide() {

    }

    public void release() {
        // A tick already queued still runs once; it just no longer schedules another.
        released = true;
    }

    private void updateTimeDisplay() {

        timeText.setText(formatTime(player.getCurrentPosition()).concat("/").concat(formatTime(player.getDuration())));

        // the duration is taken once, as soon as the player reports it
        if (updateStep <= 0 && player.getDuration() > 0) {
            duration = player.getDuration();
            // For example, duration 45000 gives step 450, which is under 1000, so the bar's max
            // becomes 45 seconds.
            updateStep = duration / 100;
            if (updateStep < 1000) {
                seekBar.setMax((int) duration / 1000);
            }
        }
    }

    private String formatTime(long millis) {
        // For example, 3725000 ms gives 3725 s, which prints as "1:02:05"; 42000 ms prints as
        // "00:42" with no hour part.
        long sec = millis / 1000;
        String s = null;
        String m = null;
        String h = null;

        long i = sec % 60;
        if (i < 10) {
            s = "0".concat(String.valueOf(i));
        } else {
            s = String.valueOf(i);
        }

        sec = sec / 60;
        if (sec > 0) {
            i = sec % 60;
            if (i < 10) {
                m = "0".concat(String.valueOf(i));
            } else {
                m = String.valueOf(i);
            }
        }

        sec = sec / 60;
        if (sec > 0) {
            h = String.valueOf(sec);
        }

        return ((TextUtils.isEmpty(h) ? "" : (h + ":"))
                + (TextUtils.isEmpty(m) ? "00" : m) + ":"
                + (TextUtils.isEmpty(s) ? "00" : s));
    }

    // return current position in ms
    private long updateProgress() {
        if (player == null || seeking) {
            return 0;
        }

        long position = player.getCurrentPosition();
        // Within the last second the position is snapped to the duration, so the bar and the label
        // reach the end.
        if ((duration - position) < 1000) {
            position = duration;
        }

        if (seekBar != null) {
            // short media: progress is in seconds, otherwise in percent
            if (updateStep > 0 && position > 0) {
                if (updateStep < 1000) {
                    seekBar.setProgress((int) (position / 1000));
                } else {
                    // Dividing by a hundredth of the duration gives percent, e.g. 300000 / 6000 is
                    // 50.
                    seekBar.setProgress((int) (position / updateStep));
                }
            }
        }

        updateTimeDisplay();
        return position;
    }
}
