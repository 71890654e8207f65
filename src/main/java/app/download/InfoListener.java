/*
 * Media player info listener that, once video rendering starts, clears the view's background and
 * runs a callback. Other info codes are ignored.
 */
package app.download;

import kotlin.jvm.functions.Function0;

import android.media.MediaPlayer;

public final class InfoListener implements MediaPlayer.OnInfoListener {
    public final AspectVideoView videoView;
    public final Function0 onRenderingStart;

    public InfoListener(AspectVideoView aspectVideoView, Function0 onRenderingStart) {
        this.videoView = aspectVideoView;
        this.onRenderingStart = onRenderingStart;
    }

    @Override
    public final boolean onInfo(android.media.MediaPlayer mediaPlayer, int what, int extra) {
        // 3 is MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
        if (what == 3) {
            // 0 is a fully transparent color.
            this.videoView.setBackgroundColor(0);
            this.onRenderingStart.invoke();
        }
        // false reports the event as not handled, for every code.
        return false;
    }
}
