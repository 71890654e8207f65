/*
 * When the player is prepared, stores the video's size on the view, requests a new layout, mutes
 * and loops playback, then starts the view.
 */
package app.download;

import android.media.MediaPlayer;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final AspectVideoView videoView;

    public PreparedListener(AspectVideoView aspectVideoView) {
        this.videoView = aspectVideoView;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        this.videoView.videoWidth = mediaPlayer.getVideoWidth();
        this.videoView.videoHeight = mediaPlayer.getVideoHeight();
        // Runs after both sizes are stored, so the next layout pass sees them.
        this.videoView.requestLayout();
        mediaPlayer.setVolume(0.0f, 0.0f);
        mediaPlayer.setLooping(true);
        this.videoView.start();
    }
}
